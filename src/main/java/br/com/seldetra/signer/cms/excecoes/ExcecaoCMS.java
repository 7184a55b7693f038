/*
 * Exception for the CMS module whose constructors turn a message key into text through
 * CmsMessages, optionally filling in arguments and attaching a cause, before handing key and text
 * to ExcecaoSigner.
 */
package br.com.seldetra.signer.cms.excecoes;

import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsMessages;

/**
 * Exceção do módulo CMS, com mensagens obtidas a partir da chave informada.
 */
public class ExcecaoCMS extends ExcecaoSigner{
	
	private static final long serialVersionUID = -3816336119106297068L;
	/**
	 * Key used by the no-argument and cause-only constructors.
	 */
	private static String defaultKey="excecao.signer.cms";

	public ExcecaoCMS(){
		super(defaultKey, CmsMessages.createMessages().getString(defaultKey));
	}
	
	public ExcecaoCMS(String key){
		super(key, CmsMessages.createMessages().getString(key));
	}
	
	public ExcecaoCMS(String key, Object ... args){
		super(key, CmsMessages.createMessages().getString(key, args));
	}

	/**
	 * Private, so outside this class a call with two strings resolves to the varargs constructor,
	 * and the second string becomes a message argument.
	 */
	private ExcecaoCMS(String key, String message){
		super(key, message);
	}

	public ExcecaoCMS(String key, String message, Throwable cause){
		super(key, message, cause);
	}
	
	public ExcecaoCMS(String key, Throwable cause){
		super(key, CmsMessages.createMessages().getString(key), cause);
	}
	
	public ExcecaoCMS(String key, Throwable cause,  Object ... args){
		super(key, CmsMessages.createMessages().getString(key, args), cause);
	}
	
	public ExcecaoCMS(Throwable cause){
		super(defaultKey, CmsMessages.createMessages().getString(defaultKey), cause);
	}
}
