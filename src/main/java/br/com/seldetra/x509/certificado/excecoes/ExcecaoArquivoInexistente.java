package br.com.seldetra.x509.certificado.excecoes;

/**
 * Constructors that take no key or only a cause fall back to chaveMensagem, so getChave then
 * returns that key.
 */
public class ExcecaoArquivoInexistente extends ExcecaoCertificado {
	private static final long serialVersionUID = -6827013491718267122L;
	private static final String chaveMensagem = "excecao.x509.certificado.arquivo.inexistente";

	public ExcecaoArquivoInexistente() {
		super(chaveMensagem);
	}

	public ExcecaoArquivoInexistente(String mensagem) {
		super(mensagem);
	}

	public ExcecaoArquivoInexistente(String mensagem, Object... argumentos) {
		super(mensagem, argumentos);
	}

	/**
	 * mensagem is used as literal message text and chave is only stored as the key. A call with two Strings
	 * binds here, not to the varargs constructor.
	 */
	public ExcecaoArquivoInexistente(String mensagem, String chave) {
		super(mensagem, chave);
	}

	public ExcecaoArquivoInexistente(String mensagem, String chave, Throwable throwable) {
		super(mensagem, chave, throwable);
	}

	public ExcecaoArquivoInexistente(String chave, Throwable throwable) {
		super(chave, throwable);
	}

	public ExcecaoArquivoInexistente(String chave, Throwable throwable, Object... argumentos) {
		super(chave, throwable, argumentos);
	}

	public ExcecaoArquivoInexistente(Throwable throwable) {
		super(chaveMensagem, throwable);
	}
}
