/*
 * An UnrecoverableKeyException carrying a message key, readable through getChave. Unlike its
 * sibling exceptions it has no constructor that takes a cause.
 */
package br.com.seldetra.jce.provider.ms.excecoes;

import java.security.UnrecoverableKeyException;

public class ExcecaoJCEMSKSUnrecoverableKey 
extends UnrecoverableKeyException {
	
	private static final long serialVersionUID = -5348943527855455111L;
	private String key = "excecao.jce.msks.chave.irrecuperavel";

	public ExcecaoJCEMSKSUnrecoverableKey() {
		super();
	}

	public ExcecaoJCEMSKSUnrecoverableKey(String mensagem) {
		super(mensagem);
	}
	
	/**
	 * The key comes first here. The single-string constructor keeps the default key.
	 */
	public ExcecaoJCEMSKSUnrecoverableKey(String chave, String mensagem) {
		super(mensagem);
		this.key = chave;
	}
	
	public String getChave() {
		return key;
	}

}
