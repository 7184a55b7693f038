/*
 * A SignatureException that also carries a message key, readable through getChave. Constructors
 * that take no key keep the default set below.
 */
package br.com.seldetra.jce.provider.ms.excecoes;

import java.security.SignatureException;

public class ExcecaoJCEMSKSSignature 
extends SignatureException {
	
	private static final long serialVersionUID = -5481567522027521824L;
	private String key = "excecao.jce.msks.assinatura";

	public ExcecaoJCEMSKSSignature() {
		super();
	}

	public ExcecaoJCEMSKSSignature(String mensagem) {
		super(mensagem);
	}
	
	public ExcecaoJCEMSKSSignature(String chave, String mensagem) {
		super(mensagem);
		this.key = chave;
	}

	public ExcecaoJCEMSKSSignature(Throwable causa) {
		super(causa);
	}

	public ExcecaoJCEMSKSSignature(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
	
	/**
	 * The argument order here is message, key, cause, while the two-string constructor takes the
	 * key first. Swapping them stores the text as the key.
	 */
	public ExcecaoJCEMSKSSignature(String mensagem, String chave, Throwable causa) {
		super(mensagem, causa);
		this.key = chave;
	}
	
	public String getChave() {
		return key;
	}

}
