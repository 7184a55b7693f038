/*
 * Holds summary data of an OCSP response: the signer's name and key, when the response was signed,
 * and the certificate status with its issue and next-update dates. An instance is filled through
 * setters or copied from a RespostaOCSPBasica, given directly or taken from a StatusRevogacao.
 */
package br.com.seldetra.comuns.status.base;

import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.lcr.StatusRevogacao;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.ocsp.StatusCertificadoOCSP;

import java.util.Date;

public class DadosOCSP {
	
	/**
	 * Private, unlike DadosLCR's protected fields, so subclasses go through the setters.
	 */
	private X509DistinguishedName emissor;
	private String 				  chaveAutoridade;
	private Date 				  dataCriacao;
	private StatusCertificadoOCSP statusCertificado;
	private Date 				  dataEmissao;
	private Date 				  dataValidade;
	
	
	public DadosOCSP() {
		super();
	}
	
	public DadosOCSP(StatusRevogacao statusRevogacao){
		// The OCSP response's signer, not a certificate issuer, fills emissor and chaveAutoridade;
		// getOcsp() is called once per field and a null result throws NullPointerException here.
		this.emissor 			= statusRevogacao.getOcsp().getDnSignatario();
		this.chaveAutoridade	= statusRevogacao.getOcsp().getChaveEntidadeSignatario();
		this.dataCriacao		= statusRevogacao.getOcsp().getDataDaAssinatura();
		
		// Only the first single response is read. An empty list throws IndexOutOfBoundsException.
		// Issue and validity dates come from this single response, while the creation date comes from
		// the response signature.
		this.statusCertificado	= statusRevogacao.getOcsp().getRespostas().get(0).getStatusCertificadoOCSP();
		this.dataEmissao 		= statusRevogacao.getOcsp().getRespostas().get(0).getDataPublicacao();
		this.dataValidade 		= statusRevogacao.getOcsp().getRespostas().get(0).getDataAtualizacao();
	}
	
	/**
	 * Mirrors the constructor above for a response already at hand, with the same
	 * first-single-response rule.
	 */
	public DadosOCSP(RespostaOCSPBasica ocsp){
		this.emissor 			= ocsp.getDnSignatario();
		this.chaveAutoridade	= ocsp.getChaveEntidadeSignatario();
		this.dataCriacao		= ocsp.getDataDaAssinatura();
		
		this.statusCertificado	= ocsp.getRespostas().get(0).getStatusCertificadoOCSP();
		this.dataEmissao 		= ocsp.getRespostas().get(0).getDataPublicacao();
		this.dataValidade 		= ocsp.getRespostas().get(0).getDataAtualizacao();
	}


	public X509DistinguishedName getEmissor() {
		return emissor;
	}


	public void setEmissor(X509DistinguishedName emissor) {
		this.emissor = emissor;
	}


	public String getChaveAutoridade() {
		return chaveAutoridade;
	}


	public void setChaveAutoridade(String chaveAutoridade) {
		this.chaveAutoridade = chaveAutoridade;
	}


	public Date getDataCriacao() {
		return dataCriacao;
	}


	public void setDataCriacao(Date dataCriacao) {
		this.dataCriacao = dataCriacao;
	}


	/**
	 * Status of the first single response only; later single responses in the same OCSP reply are
	 * not represented.
	 */
	public StatusCertificadoOCSP getStatusCertificado() {
		return statusCertificado;
	}


	public void setStatusCertificado(StatusCertificadoOCSP statusCertificado) {
		this.statusCertificado = statusCertificado;
	}


	public Date getDataEmissao() {
		return dataEmissao;
	}


	public void setDataEmissao(Date dataEmissao) {
		this.dataEmissao = dataEmissao;
	}


	/**
	 * Next-update date of the first single response, so the pair with dataEmissao marks the
	 * interval in which this answer is current.
	 */
	public Date getDataValidade() {
		return dataValidade;
	}


	public void setDataValidade(Date dataValidade) {
		this.dataValidade = dataValidade;
	}

	
	

}
