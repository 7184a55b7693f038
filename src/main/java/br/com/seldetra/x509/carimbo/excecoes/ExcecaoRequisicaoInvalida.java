/*
 * ExcecaoCarimbo subtype for an invalid carimbo request. It carries no instance state, and each
 * constructor hands its arguments directly to the superclass.
 */
package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Excecao agregadora de informacoes durante validacao da requisicao
 * do carimbo, atribuida durante sua geracao pela API do X509
 *
 */
public class ExcecaoRequisicaoInvalida extends ExcecaoCarimbo {

	/**
	 * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = -6895734334069943647L;

	private static final String defaultMessage = "excecao.x509.carimbo.requisicao.invalida";

	public ExcecaoRequisicaoInvalida() {
		super(defaultMessage);
	}

	public ExcecaoRequisicaoInvalida(String chave) {
		super(chave);
	}

	public ExcecaoRequisicaoInvalida(String chave, Object... templateParams) {
		super(chave, templateParams);
	}

	public ExcecaoRequisicaoInvalida(String chave, String adicional) {
		super(chave, adicional);
	}

	public ExcecaoRequisicaoInvalida(String chave, String adicional, Throwable causa) {
		super(chave, adicional, causa);
	}

	public ExcecaoRequisicaoInvalida(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * Wins over (String, Object...) whenever the second argument is a Throwable, so the cause is
	 * passed as the cause and not as a template parameter.
	 */
	public ExcecaoRequisicaoInvalida(String chave, Throwable causa, Object... templateParams) {
		super(chave, causa, templateParams);
	}

	public ExcecaoRequisicaoInvalida(Throwable cause) {
		super(defaultMessage, cause);
	}
}
