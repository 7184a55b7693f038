/*
 * A CertStoreException that also carries a message key, readable through getChave. Constructors
 * that take no key keep the default set below.
 */
package br.com.seldetra.jce.provider.ms.excecoes;

import java.security.cert.CertStoreException;

public class ExcecaoJCEMSKSCertStore 
extends CertStoreException {
	
	private static final long serialVersionUID = 1L;
	private String key = "excecao.jce.msks.certStore";

	public ExcecaoJCEMSKSCertStore() {
		super();
	}

	public ExcecaoJCEMSKSCertStore(String mensagem) {
		super(mensagem);
	}
	
	public ExcecaoJCEMSKSCertStore(String chave, String mensagem) {
		super(mensagem);
		this.key = chave;
	}

	public ExcecaoJCEMSKSCertStore(Throwable causa) {
		super(causa);
	}

	public ExcecaoJCEMSKSCertStore(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
	
	/**
	 * The argument order here is message, key, cause, while the two-string constructor takes the
	 * key first. Swapping them stores the text as the key.
	 */
	public ExcecaoJCEMSKSCertStore(String mensagem, String chave, Throwable causa) {
		super(mensagem, causa);
		this.key = chave;
	}
	
	public String getChave() {
		return key;
	}

}
