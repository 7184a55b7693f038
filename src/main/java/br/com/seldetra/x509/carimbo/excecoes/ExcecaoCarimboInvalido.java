/*
 * ExcecaoCarimbo subtype marking an invalid carimbo. It has no fields beyond its constants, and
 * every constructor passes its arguments unchanged to the superclass.
 */
package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Excecao agregadora de informacoes durante validacao das assinaturas
 * da resposta do carimbo
 *
 */
public class ExcecaoCarimboInvalido extends ExcecaoCarimbo {

	private static final long serialVersionUID = -1837158064095844L;

	/**
	 * Message string used when a constructor is called without one.
	 */
	private static final String defaultMessage = "excecao.x509.carimbo.invalido";

	public ExcecaoCarimboInvalido() {
		super(defaultMessage);
	}

	public ExcecaoCarimboInvalido(String chave) {
		super(chave);
	}

	public ExcecaoCarimboInvalido(String chave, Object... templateParams) {
		super(chave, templateParams);
	}

	public ExcecaoCarimboInvalido(String chave, String adicional) {
		super(chave, adicional);
	}

	public ExcecaoCarimboInvalido(String chave, String adicional, Throwable causa) {
		super(chave, adicional, causa);
	}

	public ExcecaoCarimboInvalido(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Because a Throwable precedes the parameters, a call such as ("k", e, 1) resolves here and
	 * not to (String, Object...), which keeps the cause out of the parameter array.
	 */
	public ExcecaoCarimboInvalido(String chave, Throwable causa, Object... templateParams) {
		super(chave, causa, templateParams);
	}

	public ExcecaoCarimboInvalido(Throwable cause) {
		super(defaultMessage, cause);
	}
}
