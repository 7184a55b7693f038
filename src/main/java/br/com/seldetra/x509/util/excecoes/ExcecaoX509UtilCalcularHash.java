/*
 * Exception for hash computation that works like ExcecaoX509Util, so a handler catching
 * ExcecaoX509Util also receives it.
 */
package br.com.seldetra.x509.util.excecoes;

public class ExcecaoX509UtilCalcularHash extends  ExcecaoX509Util {

	private static final long serialVersionUID = 7039702022898113822L;

	/**
	 * Key used only by the no-argument and cause-only constructors. The others forward the
	 * caller's key unchanged through ExcecaoX509Util.
	 */
	private static final String CHAVE_EXCECAO = "excecao.x509.util.calcular.hash";
	
	public ExcecaoX509UtilCalcularHash() {
		super(CHAVE_EXCECAO);	
	}

	public ExcecaoX509UtilCalcularHash(String chaveExcecao) {
		super(chaveExcecao);	
	}

	
	public ExcecaoX509UtilCalcularHash(String chaveExcecao, Object... objects) {
		super(chaveExcecao, objects);
	}

	public ExcecaoX509UtilCalcularHash(String chaveExcecao, String detalheExcecao) {
		super(chaveExcecao, detalheExcecao);
	}

	public ExcecaoX509UtilCalcularHash(String chaveExcecao, String detalheExcecao, Throwable cause) {
		super(chaveExcecao, detalheExcecao, cause);
	}

	public ExcecaoX509UtilCalcularHash(String chaveExcecao, Throwable cause) {
		super(chaveExcecao, cause);
	}

	public ExcecaoX509UtilCalcularHash(String chaveExcecao, Throwable cause, Object...objects) {
		super(chaveExcecao, cause, objects);
	}

	public ExcecaoX509UtilCalcularHash(Throwable cause) {
		super(CHAVE_EXCECAO, cause);
	}
}
