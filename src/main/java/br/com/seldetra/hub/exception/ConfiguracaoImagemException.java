/*
 * Illegal-argument error whose message is the Mensagens text for a key, filled with arguments by
 * the varargs constructor. The key itself stays readable via getChave.
 */
package br.com.seldetra.hub.exception;

import br.com.seldetra.hub.util.Mensagens;

public class ConfiguracaoImagemException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;
	private String chave;
	
	public ConfiguracaoImagemException(String chave) {
		super(Mensagens.getInstance().getString(chave));
		this.chave = chave;
	}
	
	public  ConfiguracaoImagemException(String chave, Object... args) {
		super(Mensagens.getInstance().getString(chave, args));
		this.chave = chave;
	}

	public String getChave() {
		return chave;
	}
}
