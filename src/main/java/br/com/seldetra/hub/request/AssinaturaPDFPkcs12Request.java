/*
 * Carries a PDF signing request in which signer, profile, data format and hash algorithm are all
 * required, each failing validation when null or empty. Callers fill it through setters, and
 * toString logs three of the four fields.
 */
package br.com.seldetra.hub.request;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * POJO com os atributos do request para o serviço de assinatura de PDF.
 */
public class AssinaturaPDFPkcs12Request {

	@NotNull(message = "Campo signatario nulo")
	@NotEmpty(message = "Campo signatario vazio")
	private String signatario;

	@NotNull(message = "Campo perfil nulo")
	@NotEmpty(message = "Campo perfil vazio")
	private String perfil;
	
	@NotNull(message = "Campo formatoDados nulo")
	@NotEmpty(message = "Campo formatoDados vazio")
	private String formatoDados;
	

	@NotNull(message = "Campo algoritmoHash nulo")
	@NotEmpty(message = "Campo algoritmoHash vazio")
	private String algoritmoHash;

	public AssinaturaPDFPkcs12Request() {
	}

	public String getSignatario() {
		return signatario;
	}
	
	public void setSignatario(String signatario) {
		this.signatario = signatario;
	}

	public String getPerfil() {
		return perfil;
	}

	public void setPerfil(String perfil) {
		this.perfil = perfil;
	}

	public String getFormatoDados() {
		return formatoDados;
	}

	public void setFormatoDados(String formatoDados) {
		this.formatoDados = formatoDados;
	}

	public String getAlgoritmoHash() {
		return algoritmoHash;
	}

	public void setAlgoritmoHash(String algoritmoHash) {
		this.algoritmoHash = algoritmoHash;
	}
	

	@Override
	public String toString() {
		// formatoDados is left out, and nothing separates the signer value from the next key, so
		// signatario 123, perfil P and algoritmoHash SHA256 render as
		// CPF=123perfil=P,algoritmoHash=SHA256.
		return "CPF=" + this.signatario + "perfil=" + this.perfil + ","+ "algoritmoHash=" + this.algoritmoHash;
	}


}
