/*
 * Illegal-argument error whose message is the Mensagens text for its key, looked up once at
 * construction and kept alongside the key.
 */
package br.com.seldetra.hub.exception;

import br.com.seldetra.hub.util.Mensagens;

public class PadraoAssinaturaInvalidoException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;
	private String chave;
	
	public PadraoAssinaturaInvalidoException(String chave) {
		super(Mensagens.getInstance().getString(chave));
		this.chave = chave;
	}
	
	public String getChave() {
		return this.chave;
	}
}
