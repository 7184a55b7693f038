package br.com.seldetra.hub.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.springframework.hateoas.ResourceSupport;

/**
 * Documento PDF assinado de uma operação. O conteúdo não vai no JSON: é baixado pelo link do
 * documento (/v1/pdf/operacoes/{id}/assinaturas/{hash}).
 */
public class DocumentoPdfAssinado extends ResourceSupport {

	private String nonce;

	/** SHA-1 hexadecimal do documento assinado. **/
	private String hash;

	private byte[] conteudo;

	public DocumentoPdfAssinado(String nonce, String hash, byte[] conteudo) {
		this.nonce = nonce;
		this.hash = hash;
		this.conteudo = conteudo;
	}

	public String getNonce() {
		return nonce;
	}

	public String getHash() {
		return hash;
	}

	@JsonIgnore
	public byte[] getConteudo() {
		return conteudo;
	}

}
