/*
 * ExcecaoCarimbo subtype that callers can catch separately for a differing hash. It carries no
 * instance state, and all eight constructors delegate unchanged to the superclass.
 */
package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Excecao agregadora de informacoes durante validacao das assinaturas
 * da resposta do carimbo
 *
 */
public class ExcecaoCarimboHashDiferente extends ExcecaoCarimbo {

	/**
	 * Fixed serialization id; altering it breaks deserialization of instances written before the
	 * change.
	 */
	private static final long serialVersionUID = 8551235260698877379L;

	private static final String defaultMessage = "excecao.x509.carimbo.hash.diferente";

	public ExcecaoCarimboHashDiferente() {
		super(defaultMessage);
	}

	public ExcecaoCarimboHashDiferente(String chave) {
		super(chave);
	}

	public ExcecaoCarimboHashDiferente(String chave, Object... templateParams) {
		super(chave, templateParams);
	}

	public ExcecaoCarimboHashDiferente(String chave, String adicional) {
		super(chave, adicional);
	}

	public ExcecaoCarimboHashDiferente(String chave, String adicional, Throwable causa) {
		super(chave, adicional, causa);
	}

	public ExcecaoCarimboHashDiferente(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ExcecaoCarimboHashDiferente(String chave, Throwable causa, Object... templateParams) {
		super(chave, causa, templateParams);
	}

	/**
	 * Passes the default string together with the cause, rather than taking any text from the
	 * cause itself.
	 */
	public ExcecaoCarimboHashDiferente(Throwable cause) {
		super(defaultMessage, cause);
	}
}
