/*
 * Exception for the X509Util helpers that passes a message key, with optional detail text, cause
 * and format arguments, unchanged to ExcecaoX509.
 */
package br.com.seldetra.x509.util.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

/**
 * Exceção gerada ao efetuar qualquer operação utilizando
 * a classe X509Util
 */
public class ExcecaoX509Util extends ExcecaoX509 {

	private static final long serialVersionUID = 7127388308360147821L;

	/**
	 * Key used only by the no-argument and cause-only constructors. Every other constructor takes
	 * the caller's key, so these can carry any message key.
	 */
	private static final String CHAVE_EXCECAO = "excecao.x509.util";
	
	public ExcecaoX509Util() {
		super(CHAVE_EXCECAO);	
	}

	public ExcecaoX509Util(String chaveExcecao) {
		super(chaveExcecao);	
	}

	
	public ExcecaoX509Util(String chaveExcecao, Object...objects) {
		super(chaveExcecao, objects);
	}

	public ExcecaoX509Util(String chaveExcecao, String detalheExcecao) {
		super(chaveExcecao, detalheExcecao);
	}

	public ExcecaoX509Util(String chaveExcecao, String detalheExcecao, Throwable cause) {
		super(chaveExcecao, detalheExcecao, cause);
	}

	public ExcecaoX509Util(String chaveExcecao, Throwable cause) {
		super(chaveExcecao, cause);
	}

	public ExcecaoX509Util(String chaveExcecao, Throwable cause, Object...objects) {
		super(chaveExcecao, cause, objects);
	}

	public ExcecaoX509Util(Throwable cause) {
		super(CHAVE_EXCECAO, cause);
	}
}
