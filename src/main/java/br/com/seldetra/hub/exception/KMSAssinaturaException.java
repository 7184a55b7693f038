/*
 * KMSException subtype whose getChave override widens access from protected to public, returning
 * the inherited key.
 */
package br.com.seldetra.hub.exception;

public class KMSAssinaturaException extends KMSException {

	private static final long serialVersionUID = 1L;

	public KMSAssinaturaException(String chave) {
		super(chave);
	}
	
	public KMSAssinaturaException(String chave, Throwable e) {
		super(chave, e);
	}

	@Override
	public String getChave() {
		return chave;
	}

}
