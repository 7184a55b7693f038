/*
 * Holds summary data of a certificate revocation list: issuer name, authority key, list number,
 * publication date and next-update date. An instance is either filled through setters after the
 * no-argument constructor or copied from an X509LCR, given directly or taken from a
 * StatusRevogacao.
 */
package br.com.seldetra.comuns.status.base;

import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.lcr.StatusRevogacao;
import br.com.seldetra.x509.lcr.X509LCR;

import java.math.BigInteger;
import java.util.Date;

public class DadosLCR {
	
	/**
	 * Protected, so subclasses can assign these without the setters.
	 */
	protected X509DistinguishedName emissor;
	protected String chaveAutoridade;
	protected BigInteger numeroSerialLCR;	
	protected Date dataEmissao;
	protected Date dataValidade;
	
		
	
	public DadosLCR() {
		super();
	}

	
	/**
	 * Same mapping as the X509LCR constructor, applied to getLCRRevogacao(); if that returns null,
	 * NullPointerException is thrown.
	 */
	public DadosLCR(StatusRevogacao statusRevogacao){

		// The issuer name is rebuilt from the DER encoding of the CRL issuer's X500Principal.
		this.emissor 			= new X509DistinguishedName(statusRevogacao.getLCRRevogacao().getX509crl().getIssuerX500Principal().getEncoded());
		this.chaveAutoridade 	= statusRevogacao.getLCRRevogacao().getChaveDaAutoridade();
		this.numeroSerialLCR 	= statusRevogacao.getLCRRevogacao().getNumeroLCR();
		this.dataEmissao 		= statusRevogacao.getLCRRevogacao().getDataPublicacao();
		this.dataValidade		= statusRevogacao.getLCRRevogacao().getDataProximaAtualizacao();
		
	}
	
	/**
	 * dataEmissao takes the publication date and dataValidade the next-update date, so the pair
	 * marks the interval in which this list is current.
	 */
	public DadosLCR(X509LCR lcr){

		this.emissor 			= new X509DistinguishedName(lcr.getX509crl().getIssuerX500Principal().getEncoded());
		this.chaveAutoridade 	= lcr.getChaveDaAutoridade();
		this.numeroSerialLCR 	= lcr.getNumeroLCR();
		this.dataEmissao 		= lcr.getDataPublicacao();
		this.dataValidade		= lcr.getDataProximaAtualizacao();
		
	}

	
	public X509DistinguishedName getEmissor() {
		return emissor;
	}

	
	public String getChaveAutoridade() {
		return chaveAutoridade;
	}

	
	public BigInteger getNumeroSerialLCR() {
		return numeroSerialLCR;
	}

	
	public Date getDataEmissao() {
		return dataEmissao;
	}

	
	public Date getDataValidade() {
		return dataValidade;
	}

	
	/**
	 * Setters overwrite single fields without checks, e.g. to complete an instance built with the
	 * no-argument constructor.
	 */
	public void setEmissor(X509DistinguishedName emissor) {
		this.emissor = emissor;
	}

	
	public void setChaveAutoridade(String chaveAutoridade) {
		this.chaveAutoridade = chaveAutoridade;
	}

	
	public void setNumeroSerialLCR(BigInteger numeroSerialLCR) {
		this.numeroSerialLCR = numeroSerialLCR;
	}

	
	public void setDataEmissao(Date dataEmissao) {
		this.dataEmissao = dataEmissao;
	}

	
	public void setDataValidade(Date dataValidade) {
		this.dataValidade = dataValidade;
	}
	
	
}
