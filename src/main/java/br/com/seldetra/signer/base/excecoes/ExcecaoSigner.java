/*
 * Checked exception that carries a message key alongside its text, readable through getChave. Most
 * constructors look the key up through Mensagens, passing any args along for formatting; the
 * constructors taking an explicit message use that text as given. Constructors without a key fall
 * back to the default key.
 */
package br.com.seldetra.signer.base.excecoes;

import br.com.seldetra.signer.base.util.Mensagens;

/**
 * Excecao Base
 */
public class ExcecaoSigner extends Exception {
	
	private static final long serialVersionUID = 2507672888892680539L;
	/**
	 * Key used for both the text and getChave whenever no key is passed.
	 */
	private static String defaultMessageKey = "excecao.signer";
	
	private String chave;
	
	public ExcecaoSigner(){
		super(Mensagens.getInstance().getString( defaultMessageKey ));
		chave = defaultMessageKey;
	}
	
	public ExcecaoSigner( String chave ){
		super(Mensagens.getInstance().getString( chave ));
		this.chave = chave;
	}
	
	public ExcecaoSigner( String chave, Object... args ){
		super(Mensagens.getInstance().getString( chave, args ));
		this.chave = chave;
	}
	
	/**
	 * A call with two Strings binds here rather than to the varargs constructor, so the second
	 * String becomes the message and is not used as a formatting argument.
	 */
	public ExcecaoSigner( String chave, String message ){
		super(message);
		this.chave = chave;
	}
	
	public ExcecaoSigner( String chave, String message, Throwable cause ){
		super(message, cause);
		this.chave = chave;
	}
	
	public ExcecaoSigner( String chave, Throwable cause ){
		super(Mensagens.getInstance().getString( chave ), cause);
		this.chave = chave;
	}
	
	public ExcecaoSigner( String chave, Throwable cause, Object... args ){
		super(Mensagens.getInstance().getString( chave, args ), cause);
		this.chave = chave;
	}
	
	public ExcecaoSigner( Throwable cause ){
		super(Mensagens.getInstance().getString( defaultMessageKey ), cause);
		this.chave = defaultMessageKey;
	}
	
	public String getChave(){
		return chave;
	}
}
