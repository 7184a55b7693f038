package br.com.seldetra.hub.response;

import java.util.List;

/**
 * Resposta das assinaturas de hashes (KMS e PKCS#12): as assinaturas codificadas no formato de
 * dados da requisição e o nome comum do signatário.
 */
public class AssinaturaHashResponse {

	private List<String> assinaturas;

	private String cnSignatario;

	public List<String> getAssinaturas() {
		return assinaturas;
	}

	public void setAssinaturas(List<String> assinaturas) {
		this.assinaturas = assinaturas;
	}

	public String getCnSignatario() {
		return cnSignatario;
	}

	public void setCnSignatario(String cnSignatario) {
		this.cnSignatario = cnSignatario;
	}

}
