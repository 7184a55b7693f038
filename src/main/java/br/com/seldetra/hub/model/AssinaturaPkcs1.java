/*
 * Carries one entry of the client's answer to the first signing step. Bean Validation rejects a
 * null nonce and a null or empty cifrado.
 */
package br.com.seldetra.hub.model;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotEmpty;

/**
 * Resultado da cifragem feita pelo cliente para um dado inicializado: o nonce, o dado
 * inicializado (messageDigest) e o valor cifrado.
 */
public class AssinaturaPkcs1 {

	@NotNull(message = "Parâmetro 'nonce' de 'assinaturasPkcs1' não pode ser nulo.")
	private String nonce;

	/**
	 * Has no constraint, so it may be null; toString then prints it as "null".
	 */
	private String messageDigest;

	@NotNull(message = "Parâmetro 'cifrado' de 'assinaturasPkcs1' não pode ser nulo.")
	@NotEmpty(message = "Parâmetro 'cifrado' de 'assinaturasPkcs1' não pode ser vazio.")
	private String cifrado;

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getMessageDigest() {
		return messageDigest;
	}

	public void setMessageDigest(String messageDigest) {
		this.messageDigest = messageDigest;
	}

	public String getCifrado() {
		return cifrado;
	}

	public void setCifrado(String cifrado) {
		this.cifrado = cifrado;
	}

	@Override
	public String toString() {
		return "{nonce=" + nonce + ",messageDigest=" + messageDigest + ",cifrado=" + cifrado + "}";
	}

}
