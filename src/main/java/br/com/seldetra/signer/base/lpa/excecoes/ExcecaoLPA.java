/*
 * Exception for errors with LPAs. Every constructor forwards to ExcecaoSigner, and the forms
 * without a message use mensagemPadrao.
 */
package br.com.seldetra.signer.base.lpa.excecoes;

import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;

/**
 * Exceção base para lançamento sobre erros relacionados à LPAs.
 */
public class ExcecaoLPA extends ExcecaoSigner {
	
	private static final long serialVersionUID = 4520851427823377792L;
	
	private static String mensagemPadrao = "excecao.signer.lpa";
	
	public ExcecaoLPA(){
		super(mensagemPadrao);
	}
	
	public ExcecaoLPA(String mensagem){
		super(mensagem);
	}
	
	public ExcecaoLPA(String mensagem, Object... params){
		super(mensagem, params);
	}
	
	/**
	 * Takes the key before the message but passes them to super in reverse order, message first,
	 * key second.
	 */
	private ExcecaoLPA(String chave, String mensagem) {
		super(mensagem, chave);
	}
	
	private ExcecaoLPA(String chave, String mensagem, Throwable fonte) {
		super(mensagem, chave, fonte);
	}

	public ExcecaoLPA(String mensagem, Throwable fonte) {
		super(mensagem, fonte);
	}
	
	public ExcecaoLPA(String mensagem, Throwable fonte, Object... params){
		super(mensagem, fonte, params);
	}
	
	public ExcecaoLPA(Throwable fonte){
		super(mensagemPadrao, fonte);
	}

}
