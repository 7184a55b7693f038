/*
 * Unchecked error with a message key, an HTTP status and format arguments, all required by its
 * single constructor.
 */
package br.com.seldetra.hub.exception;

import br.com.seldetra.hub.util.Mensagens;

import org.springframework.http.HttpStatus;

public class RequisicaoJsonException extends RuntimeException {

	private HttpStatus statusCode;
	private String chave;

	public RequisicaoJsonException(String chave, HttpStatus code, Object... args) {
		// Arguments are merged into the Mensagens text here, so changing the key or status later
		// does not rebuild the message.
		super(Mensagens.getInstance().getString(chave, args));
		this.statusCode = code;
		this.chave = chave;
	}
	
	public HttpStatus getStatusCode() {
		return statusCode;
	}
	
	public void setStatusCode(HttpStatus statusCode) {
		this.statusCode = statusCode;
	}
	
	public String getChave() {
		return chave;
	}
	
	public void setChave(String chave) {
		this.chave = chave;
	}
}
