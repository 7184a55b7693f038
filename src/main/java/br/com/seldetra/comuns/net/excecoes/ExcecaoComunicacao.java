package br.com.seldetra.comuns.net.excecoes;

/**
 * Falha na comunicação com um servidor remoto.
 */
public class ExcecaoComunicacao extends Exception {

	private static final long serialVersionUID = 2000000L;

	public ExcecaoComunicacao(String mensagem) {
		super(mensagem);
	}

	public ExcecaoComunicacao(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}
}
