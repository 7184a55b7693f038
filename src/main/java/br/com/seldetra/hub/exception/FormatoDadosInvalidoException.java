/*
 * Illegal-argument error thrown by both format-lookup enums when no constant matches. Its message
 * is the Mensagens text for the given key.
 */
package br.com.seldetra.hub.exception;

import br.com.seldetra.hub.util.Mensagens;

public class FormatoDadosInvalidoException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;
	private String chave;

	public FormatoDadosInvalidoException(String chave) {
		super(Mensagens.getInstance().getString(chave));
		this.chave = chave;
	}

	public String getChave() {
		return chave;
	}

}
