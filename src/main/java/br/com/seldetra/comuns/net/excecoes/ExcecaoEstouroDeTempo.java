package br.com.seldetra.comuns.net.excecoes;

/**
 * O servidor não respondeu dentro do tempo limite.
 */
public class ExcecaoEstouroDeTempo extends ExcecaoComunicacao {

	private static final long serialVersionUID = 2000000L;

	public ExcecaoEstouroDeTempo(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
