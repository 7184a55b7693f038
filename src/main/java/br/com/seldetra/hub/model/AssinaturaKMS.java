package br.com.seldetra.hub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Assinaturas PKCS#1 geradas pelo KMS, codificadas em Base64.
 */
public class AssinaturaKMS {

	private List<String> valores;

	public AssinaturaKMS() {
		this.valores = new ArrayList<String>();
	}

	public List<String> getValores() {
		return valores;
	}

	public void setValores(List<String> valores) {
		this.valores = valores;
	}

}
