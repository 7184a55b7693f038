/*
 * Unchecked startup error that resolves its key through Mensagens. The second constructor also
 * formats arguments into the text and records an HTTP status.
 */
package br.com.seldetra.hub.exception;

import br.com.seldetra.hub.util.Mensagens;

import org.springframework.http.HttpStatus;

public class HubStartupExcepton extends RuntimeException {

	private static final long serialVersionUID = 1L;
	private String chave;
	private HttpStatus statusCode;
	
	/**
	 * statusCode remains null with this constructor.
	 */
	public HubStartupExcepton(String chave) {
		super(Mensagens.getInstance().getString(chave));
		this.chave = chave;
	}

	public HubStartupExcepton(String chave, HttpStatus code, Object... args) {
		super(Mensagens.getInstance().getString(chave, args));
		this.statusCode = code;
		this.chave = chave;
	}

	public String getChave() {
		return chave;
	}
}
