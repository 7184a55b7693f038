/*
 * Base exception for carimbo errors that extends ExcecaoX509. It holds no state of its own, and
 * every constructor hands its arguments straight to the ExcecaoX509 constructor with the same
 * parameter types.
 */
package br.com.seldetra.x509.carimbo.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

/**
 * Excecao generica para erros durante operacoes abrangidas
 * pelo pacote X509
 *
 */
public class ExcecaoCarimbo extends ExcecaoX509 {

	/**
	 * Fixed serialization id; changing it makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1645058756206351491L;

	/**
	 * Used as the message string by the no-argument and Throwable-only constructors.
	 */
	private static final String defaultMessage = "excecao.x509.carimbo";

	public ExcecaoCarimbo() {
		super(defaultMessage);
	}

	public ExcecaoCarimbo(String chave) {
		super(chave);
	}

	public ExcecaoCarimbo(String chave, Object... templateParams) {
		super(chave, templateParams);
	}

	public ExcecaoCarimbo(String chave, String adicional) {
		super(chave, adicional);
	}

	public ExcecaoCarimbo(String chave, String adicional, Throwable causa) {
		super(chave, adicional, causa);
	}

	/**
	 * A (String, Throwable) call resolves here ahead of the (String, Object...) overload, since
	 * fixed-arity constructors are matched before varargs ones.
	 */
	public ExcecaoCarimbo(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ExcecaoCarimbo(String chave, Throwable causa, Object... templateParams) {
		super(chave, causa, templateParams);
	}

	public ExcecaoCarimbo(Throwable cause) {
		super(defaultMessage, cause);
	}

}
