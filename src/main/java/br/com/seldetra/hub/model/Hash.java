package br.com.seldetra.hub.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Hashes de um mesmo algoritmo enviados ao KMS, codificados em Base64.
 */
public class Hash {

	private String algoritmo;

	private List<String> valores;

	public Hash() {
		this.valores = new ArrayList<String>();
	}

	public String getAlgoritmo() {
		return algoritmo;
	}

	public void setAlgoritmo(String algoritmo) {
		this.algoritmo = algoritmo;
	}

	public List<String> getValores() {
		return valores;
	}

	public void setValores(List<String> valores) {
		this.valores = valores;
	}

}
