/*
 * Base unchecked error for the KMS exceptions. The key sits in a protected field behind a
 * protected getChave, so only subclasses and same-package code can read it unless a subclass
 * widens that method.
 */
package br.com.seldetra.hub.exception;

import br.com.seldetra.hub.util.Mensagens;

public class KMSException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	protected String chave;
	
	public KMSException(String chave) {
		super(Mensagens.getInstance().getString(chave));
		this.chave = chave;
	}
	
	public KMSException(String chave, Object... args) {
		super(Mensagens.getInstance().getString(chave, args));
		this.chave = chave;
	}

	public KMSException(String chave, Throwable e) {
		super(Mensagens.getInstance().getString(chave), e);
		this.chave = chave;
	}

	protected String getChave() {
		return this.chave;
	}
}
