/*
 * ExcecaoCarimbo subtype for a TSTInfo that fails validation. It has no instance state, and its
 * eight constructors delegate unchanged to the superclass.
 */
package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Excecao agregadora de informacoes durante validacao das assinaturas
 * da resposta do carimbo
 *
 */
public class ExcecaoCarimboTSTInfoInvalido extends ExcecaoCarimbo {

	private static final long serialVersionUID = -1136727600263455438L;

	/**
	 * Default string sent to the superclass by the no-argument and Throwable-only constructors.
	 */
	private static final String defaultMessage = "excecao.x509.carimbo.tstinfo.corrompida";

	public ExcecaoCarimboTSTInfoInvalido() {
		super(defaultMessage);
	}

	public ExcecaoCarimboTSTInfoInvalido(String chave) {
		super(chave);
	}

	/**
	 * Catches calls whose extra arguments fit no fixed-arity constructor; for example, ("k", 1, 2)
	 * packs 1 and 2 into templateParams.
	 */
	public ExcecaoCarimboTSTInfoInvalido(String chave, Object... templateParams) {
		super(chave, templateParams);
	}

	public ExcecaoCarimboTSTInfoInvalido(String chave, String adicional) {
		super(chave, adicional);
	}

	public ExcecaoCarimboTSTInfoInvalido(String chave, String adicional, Throwable causa) {
		super(chave, adicional, causa);
	}

	public ExcecaoCarimboTSTInfoInvalido(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ExcecaoCarimboTSTInfoInvalido(String chave, Throwable causa, Object... templateParams) {
		super(chave, causa, templateParams);
	}

	public ExcecaoCarimboTSTInfoInvalido(Throwable cause) {
		super(defaultMessage, cause);
	}
}
