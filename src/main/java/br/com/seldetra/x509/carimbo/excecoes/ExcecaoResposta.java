/*
 * ExcecaoCarimbo subtype for errors in a carimbo response. It holds no instance state, and all
 * constructors pass their arguments through unchanged.
 */
package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Excecao agregadora de informacoes durante validacao das assinaturas
 * da resposta do carimbo
 *
 */
public class ExcecaoResposta extends ExcecaoCarimbo {

	private static final long serialVersionUID = 2163225709189761847L;

	/**
	 * Message string used by the no-argument and Throwable-only constructors.
	 */
	private static final String defaultMessage = "excecao.x509.resposta";

	public ExcecaoResposta() {
		super(defaultMessage);
	}

	public ExcecaoResposta(String chave) {
		super(chave);
	}

	public ExcecaoResposta(String chave, Object... templateParams) {
		super(chave, templateParams);
	}

	public ExcecaoResposta(String chave, String adicional) {
		super(chave, adicional);
	}

	public ExcecaoResposta(String chave, String adicional, Throwable causa) {
		super(chave, adicional, causa);
	}

	public ExcecaoResposta(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ExcecaoResposta(String chave, Throwable causa, Object... templateParams) {
		super(chave, causa, templateParams);
	}

	/**
	 * Sends the default string along with the cause instead of text taken from the cause.
	 */
	public ExcecaoResposta(Throwable cause) {
		super(defaultMessage, cause);
	}
}
