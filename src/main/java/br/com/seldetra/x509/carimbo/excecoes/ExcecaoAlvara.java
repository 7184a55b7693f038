/*
 * Exception for alvará operations that extends ExcecaoCarimbo; each constructor forwards its
 * arguments unchanged to the superclass constructor of the same shape.
 */
package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Excecao especifica para erros durante operacoes
 * com alvara
 *
 */
public class ExcecaoAlvara extends ExcecaoCarimbo {

	private static final long serialVersionUID = 8297022224647347947L;

	/**
	 * Passed up as the message string by the no-argument and Throwable-only constructors, when the
	 * caller gives none.
	 */
	private static final String defaultMessage = "excecao.x509.alvara";

	public ExcecaoAlvara() {
		super(defaultMessage);
	}

	public ExcecaoAlvara(String chave) {
		super(chave);
	}

	/**
	 * Two String arguments select the (String, String) constructor instead of this varargs one,
	 * because Java tries fixed-arity overloads first.
	 */
	public ExcecaoAlvara(String chave, Object... templateParams) {
		super(chave, templateParams);
	}

	public ExcecaoAlvara(String chave, String adicional) {
		super(chave, adicional);
	}

	public ExcecaoAlvara(String chave, String adicional, Throwable causa) {
		super(chave, adicional, causa);
	}

	public ExcecaoAlvara(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ExcecaoAlvara(String chave, Throwable causa, Object... templateParams) {
		super(chave, causa, templateParams);
	}

	public ExcecaoAlvara(Throwable cause) {
		super(defaultMessage, cause);
	}

}
