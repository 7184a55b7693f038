/*
 * Names the two credential kinds, TOKEN and PIN, and maps request strings onto them.
 */
package br.com.seldetra.hub.model;

import br.com.seldetra.hub.exception.HubException;

import org.springframework.http.HttpStatus;

public enum TipoCredencialKMS {
	
	TOKEN("TOKEN"), 
	PIN("PIN");
	
	private String tipo;
	
	TipoCredencialKMS(String tipo) {
		this.tipo = tipo;
	}
	
	/**
	 * Compares ignoring case, so "pin" gives PIN. A null or unknown value matches nothing and
	 * raises HubException with BAD_REQUEST.
	 */
	public static TipoCredencialKMS getFormato(String formato) {
		for (TipoCredencialKMS f : TipoCredencialKMS.values()) {
			if (f.getTipo().equalsIgnoreCase(formato)) {
				return f;
			}
		}
		throw new HubException("excecao.hub.kms.tipo.credencial", HttpStatus.BAD_REQUEST);
	}

	/**
	 * @return the tipo
	 */
	public String getTipo() {
		return tipo;
	}

	/**
	 * @param tipo the tipo to set
	 */
	public void setTipo(String tipo) {
		this.tipo = tipo;
	}
}
