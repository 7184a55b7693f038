package br.com.seldetra.hub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Retorno do KMS com as assinaturas PKCS#1, na mesma ordem dos hashes enviados.
 */
public class LoteRetornoKMS {

	private List<AssinaturaKMS> assinaturas;

	public LoteRetornoKMS() {
		this.assinaturas = new ArrayList<AssinaturaKMS>();
	}

	public List<AssinaturaKMS> getAssinaturas() {
		return assinaturas;
	}

	public void setAssinaturas(List<AssinaturaKMS> assinaturas) {
		this.assinaturas = assinaturas;
	}

}
