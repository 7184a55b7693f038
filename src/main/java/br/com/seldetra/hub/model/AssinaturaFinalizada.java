package br.com.seldetra.hub.model;

/**
 * Assinatura finalizada, codificada, com o nonce da entrada correspondente.
 */
public class AssinaturaFinalizada {

	private String nonce;

	private String assinatura;

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getAssinatura() {
		return assinatura;
	}

	public void setAssinatura(String assinatura) {
		this.assinatura = assinatura;
	}

}
