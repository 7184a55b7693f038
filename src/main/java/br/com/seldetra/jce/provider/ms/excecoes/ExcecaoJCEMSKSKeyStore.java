/*
 * A KeyStoreException that also carries a message key, readable through getChave. Constructors
 * that take no key keep the default set below.
 */
package br.com.seldetra.jce.provider.ms.excecoes;

import java.security.KeyStoreException;

public class ExcecaoJCEMSKSKeyStore 
extends KeyStoreException {
	
	private static final long serialVersionUID = 1L;
	private String key = "excecao.jce.msks.keyStore";

	public ExcecaoJCEMSKSKeyStore() {
		super();
	}

	public ExcecaoJCEMSKSKeyStore(String mensagem) {
		super(mensagem);
	}
	
	public ExcecaoJCEMSKSKeyStore(String chave, String mensagem) {
		super(mensagem);
		this.key = chave;
	}

	public ExcecaoJCEMSKSKeyStore(Throwable causa) {
		super(causa);
	}

	public ExcecaoJCEMSKSKeyStore(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
	
	/**
	 * The argument order here is message, key, cause, while the two-string constructor takes the
	 * key first. Swapping them stores the text as the key.
	 */
	public ExcecaoJCEMSKSKeyStore(String mensagem, String chave, Throwable causa) {
		super(mensagem, causa);
		this.key = chave;
	}
	
	public String getChave() {
		return key;
	}

}
