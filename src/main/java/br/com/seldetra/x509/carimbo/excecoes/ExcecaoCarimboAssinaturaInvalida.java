/*
 * ExcecaoCarimbo subtype that callers can catch on its own for invalid signatures in a carimbo
 * response. It adds no instance state, and its eight constructors delegate unchanged to the
 * superclass.
 */
package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Excecao agregadora de informacoes durante validacao das assinaturas
 * da resposta do carimbo
 *
 */
public class ExcecaoCarimboAssinaturaInvalida extends ExcecaoCarimbo {

	private static final long serialVersionUID = -463773240860538855L;

	/**
	 * Default string sent up when the caller supplies none, that is, by the no-argument and
	 * Throwable-only constructors.
	 */
	private static final String defaultMessage = "excecao.x509.carimbo.assinatura.invalida";

	public ExcecaoCarimboAssinaturaInvalida() {
		super(defaultMessage);
	}

	public ExcecaoCarimboAssinaturaInvalida(String chave) {
		super(chave);
	}

	/**
	 * A call such as ("k", "a", "b") lands here because no fixed-arity constructor takes three
	 * Strings, whereas exactly two Strings go to the (String, String) constructor.
	 */
	public ExcecaoCarimboAssinaturaInvalida(String chave, Object... templateParams) {
		super(chave, templateParams);
	}

	public ExcecaoCarimboAssinaturaInvalida(String chave, String adicional) {
		super(chave, adicional);
	}

	public ExcecaoCarimboAssinaturaInvalida(String chave, String adicional, Throwable causa) {
		super(chave, adicional, causa);
	}

	public ExcecaoCarimboAssinaturaInvalida(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ExcecaoCarimboAssinaturaInvalida(String chave, Throwable causa, Object... templateParams) {
		super(chave, causa, templateParams);
	}

	public ExcecaoCarimboAssinaturaInvalida(Throwable cause) {
		super(defaultMessage, cause);
	}
}
