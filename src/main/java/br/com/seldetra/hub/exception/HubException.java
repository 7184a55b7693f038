/*
 * Unchecked error holding a message key and an optional HTTP status, with the key resolved into
 * text through Mensagens.
 */
package br.com.seldetra.hub.exception;

import br.com.seldetra.hub.util.Mensagens;

import org.springframework.http.HttpStatus;

public class HubException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private HttpStatus statusCode;
	private String chave;
	
	/**
	 * statusCode stays null here, while the other constructors set it.
	 */
	public HubException(String chave) {
		super(Mensagens.getInstance().getString(chave));
		this.chave = chave;
	}
	
	public HubException(String chave, HttpStatus code) {
		this(chave);
		this.statusCode = code;
	}

	public HubException(String chave, HttpStatus code, Object... args) {
		super(Mensagens.getInstance().getString(chave, args));
		this.statusCode = code;
		this.chave = chave;
	}

	/**
	 * Uses the key itself as the message instead of its Mensagens text, and fixes the status at
	 * 500 (INTERNAL_SERVER_ERROR).
	 */
	public HubException(String chave, Throwable e) {
		super(chave, e);
		this.statusCode = HttpStatus.INTERNAL_SERVER_ERROR;
		this.chave = chave;
	}

	public String getChave() {
		return chave;
	}
	
	public void setChave(String chave) {
		this.chave = chave;
	}
	
	public HttpStatus getStatusCode() {
		return this.statusCode;
	}
}
