package br.com.seldetra.comuns.net.excecoes;

/**
 * Falha ao abrir a conexão ou resposta do servidor com código HTTP de erro (o código vai na
 * mensagem).
 */
public class ExcecaoAbrirConexao extends ExcecaoComunicacao {

	private static final long serialVersionUID = 2000000L;

	public ExcecaoAbrirConexao(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoAbrirConexao(String mensagem) {
		super(mensagem);
	}
}
