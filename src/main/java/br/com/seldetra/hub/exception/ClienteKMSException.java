/*
 * Unchecked error that keeps an HTTP status code and a response body next to a message key. The
 * key's translated text, taken from Mensagens, becomes the exception message.
 */
package br.com.seldetra.hub.exception;

import br.com.seldetra.hub.util.Mensagens;

public class ClienteKMSException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private int httpStatus;
	private String responseBody;
	private String chave;

	public ClienteKMSException(int httpStatus, String responseBody, String chave) {
		// The text is resolved once here, so later calls to setChave change getChave but leave
		// getMessage as built.
		super(Mensagens.getInstance().getString(chave));
		this.httpStatus = httpStatus;
		this.responseBody = responseBody;
		this.chave = chave;
	}
	
	public int getHttpStatus() {
		return httpStatus;
	}
	
	public void setHttpStatus(int httpStatus) {
		this.httpStatus = httpStatus;
	}
	
	public String getChave() {
		return chave;
	}
	
	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

}
