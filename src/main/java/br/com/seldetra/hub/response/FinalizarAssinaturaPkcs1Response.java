package br.com.seldetra.hub.response;

import br.com.seldetra.hub.model.AssinaturaFinalizada;

import java.util.ArrayList;
import java.util.List;

/**
 * Resposta do segundo passo da assinatura PKCS#1: uma assinatura finalizada por entrada, com o
 * nonce da entrada correspondente.
 */
public class FinalizarAssinaturaPkcs1Response {

	private String nonce;

	private String padrao;

	private String perfil;

	private List<AssinaturaFinalizada> assinaturasFinalizadas;

	public FinalizarAssinaturaPkcs1Response() {
		// Começa vazia para que addAssinaturaFinalizada possa ser usado sem o setter.
		this.assinaturasFinalizadas = new ArrayList<AssinaturaFinalizada>();
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	public String getPadrao() {
		return padrao;
	}

	public void setPadrao(String padrao) {
		this.padrao = padrao;
	}

	public String getPerfil() {
		return perfil;
	}

	public void setPerfil(String perfil) {
		this.perfil = perfil;
	}

	public List<AssinaturaFinalizada> getAssinaturasFinalizadas() {
		return assinaturasFinalizadas;
	}

	public void setAssinaturasFinalizadas(List<AssinaturaFinalizada> assinaturasFinalizadas) {
		this.assinaturasFinalizadas = assinaturasFinalizadas;
	}

	public void addAssinaturaFinalizada(AssinaturaFinalizada assinaturaFinalizada) {
		this.assinaturasFinalizadas.add(assinaturaFinalizada);
	}

}
