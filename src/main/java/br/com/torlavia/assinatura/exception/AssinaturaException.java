/*
 * Checked exception that carries only a message, so callers must catch or declare it.
 */
package br.com.torlavia.assinatura.exception;

public class AssinaturaException extends Exception {
	private static final long serialVersionUID = 1L;

	public AssinaturaException(final String message) {
		super(message);
	}
}
