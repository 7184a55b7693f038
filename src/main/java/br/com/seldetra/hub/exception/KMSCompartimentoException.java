/*
 * KMSException subtype that adds the argument-formatting constructor and makes the inherited
 * getChave public instead of protected.
 */
package br.com.seldetra.hub.exception;

public class KMSCompartimentoException extends KMSException {

	private static final long serialVersionUID = 1L;
	
	public KMSCompartimentoException(String chave) {
		super(chave);
	}
	
	public KMSCompartimentoException(String chave, Object... args) {
		super(chave, args);
	}

	@Override
	public String getChave() {
		return this.chave;
	}
}
