package br.com.seldetra.comuns.net.excecoes;

/**
 * Falha ao abrir a conexão ou resposta do servidor com código HTTP de erro (o código vai na
 * mensagem).
 */
public class ExcecaoAbrirConexao extends ExcecaoComunicacao {

	private static final long serialVersionUID = 2000000L;

	private final int codigoHTTP;

	public ExcecaoAbrirConexao(String mensagem, Throwable causa) {
		super(mensagem, causa);
		this.codigoHTTP = -1;
	}

	public ExcecaoAbrirConexao(String mensagem, int codigoHTTP) {
		super(mensagem);
		this.codigoHTTP = codigoHTTP;
	}

	/**
	 * @return código HTTP da resposta, ou -1 quando a conexão nem chegou a ser aberta.
	 */
	public int getCodigoHTTP() {
		return codigoHTTP;
	}
}
