package br.com.torlavia.exception;

/**
 * Exceção base do servidor local: um código, cujo texto vem de getMessage(int), e uma mensagem de
 * erro complementar.
 */
public class LSGExceptionBase extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;
	private final String errorMessage;

	public LSGExceptionBase(int code, String errorMessage) {
		this.code = code;
		this.errorMessage = (errorMessage == null ? "" : errorMessage);
	}

	public LSGExceptionBase(int code) {
		this(code, "");
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Texto do código; as subclasses definem os seus.
	 */
	public String getMessage(int code) {
		return "";
	}

	/**
	 * O texto do código seguido da mensagem de erro complementar, quando houver.
	 */
	@Override
	public String getMessage() {
		String texto = getMessage(code);
		if (errorMessage.isEmpty()) {
			return texto;
		}
		if (texto.isEmpty()) {
			return errorMessage;
		}
		return texto + " - " + errorMessage;
	}
}
