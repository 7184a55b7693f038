/*
 * ExcecaoCarimbo subtype for PKIStatusInfo problems in a carimbo response. It keeps no instance
 * state, and every constructor forwards its arguments directly to the superclass.
 */
package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Excecao agregadora de informacoes PKIStatusInfo encontradas durante
 * geracao ou validacao da resposta do carimbo.
 *
 */
public class ExcecaoCarimboPKIStatusInfo extends ExcecaoCarimbo {

	private static final long serialVersionUID = -6054639595027749538L;

	/**
	 * Default string handed to the superclass by the no-argument and Throwable-only constructors.
	 */
	private static final String defaultMessage= "excecao.x509.carimbo.pki";

	public ExcecaoCarimboPKIStatusInfo() {
		super(defaultMessage);
	}

	public ExcecaoCarimboPKIStatusInfo(String chave) {
		super(chave);
	}

	public ExcecaoCarimboPKIStatusInfo(String chave, Object... templateParams) {
		super(chave, templateParams);
	}

	/**
	 * Keeps the second String as its own argument to the superclass instead of wrapping it in a
	 * varargs array, and it is chosen for any two-String call.
	 */
	public ExcecaoCarimboPKIStatusInfo(String chave, String adicional) {
		super(chave, adicional);
	}

	public ExcecaoCarimboPKIStatusInfo(String chave, String adicional, Throwable causa) {
		super(chave, adicional, causa);
	}

	public ExcecaoCarimboPKIStatusInfo(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ExcecaoCarimboPKIStatusInfo(String chave, Throwable causa, Object... templateParams) {
		super(chave, causa, templateParams);
	}

	public ExcecaoCarimboPKIStatusInfo(Throwable cause) {
		super(defaultMessage, cause);
	}

}
