package br.com.seldetra.hub.model;

/**
 * Dado inicializado que o cliente deve cifrar, com o seu nonce e o hash de entrada.
 */
public class AssinaturaInicializada {

	private String nonce;

	private String messageDigest;

	private String hash;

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

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

}
