/*
 * An InvalidKeyException that also carries a message key, readable through getChave. Constructors
 * that take no key keep the default set below.
 */
package br.com.seldetra.jce.provider.ms.excecoes;

import java.security.InvalidKeyException;

public class ExcecaoJCEMSKSInvalidKey 
extends InvalidKeyException {
	
	private static final long serialVersionUID = -5348943527855455111L;
	private String key = "excecao.jce.msks.chave.invalida";

	public ExcecaoJCEMSKSInvalidKey() {
		super();
	}

	public ExcecaoJCEMSKSInvalidKey(String mensagem) {
		super(mensagem);
	}
	
	public ExcecaoJCEMSKSInvalidKey(String chave, String mensagem) {
		super(mensagem);
		this.key = chave;
	}

	public ExcecaoJCEMSKSInvalidKey(Throwable causa) {
		super(causa);
	}

	public ExcecaoJCEMSKSInvalidKey(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
	
	/**
	 * The argument order here is message, key, cause, while the two-string constructor takes the
	 * key first. Swapping them stores the text as the key.
	 */
	public ExcecaoJCEMSKSInvalidKey(String mensagem, String chave, Throwable causa) {
		super(mensagem, causa);
		this.key = chave;
	}
	
	public String getChave() {
		return key;
	}

}
