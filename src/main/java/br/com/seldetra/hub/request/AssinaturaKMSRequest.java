/*
 * Carries a signing request for a key management service: signer, profile, hash algorithm,
 * operation type and a uuid string. Only the signer is checked, and only when a caller runs Bean
 * Validation on the object.
 */
package br.com.seldetra.hub.request;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

public class AssinaturaKMSRequest {

	/**
	 * Both null and the empty string are rejected, and the messages name the field as part of
	 * dados_assinatura.
	 */
	@NotNull(message = "Parâmetro 'signatario' de 'dados_assinatura' não pode ser nulo.")
	@NotEmpty(message = "Parâmetro 'signatario' de 'dados_assinatura' não pode ser vazio.")
	private String signatario;

	private String perfil;

	private String algoritmoHash;

	/**
	 * Holds ASSINATURA until setTipoOperacao replaces it.
	 */
	private String tipoOperacao = "ASSINATURA";
	
	private String uuid;

	public AssinaturaKMSRequest() {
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

	
	public String getAlgoritmoHash() {
		return algoritmoHash;
	}


	public void setAlgoritmoHash(String algoritmoHash) {
		this.algoritmoHash = algoritmoHash;
	}


	public String getTipoOperacao() {
		return tipoOperacao;
	}


	public void setTipoOperacao(String tipoOperacao) {
		this.tipoOperacao = tipoOperacao;
	}

	public String getUuid() {
		return uuid;
	}


	public void setUuid(String uuid) {
		this.uuid = uuid;
	}


}
