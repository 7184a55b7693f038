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
	 * s is used as literal message text and s1 is only stored as the key. A call with two Strings
	 * binds here, not to the varargs constructor.
	 */
	public ExcecaoArquivoInexistente(String s, String s1) {
		super(s, s1);
	}

	public ExcecaoArquivoInexistente(String s, String s1, Throwable throwable) {
		super(s, s1, throwable);
	}

	public ExcecaoArquivoInexistente(String s, Throwable throwable) {
		super(s, throwable);
	}

	public ExcecaoArquivoInexistente(String s, Throwable throwable, Object... argumentos) {
		super(s, throwable, argumentos);
	}

	public ExcecaoArquivoInexistente(Throwable throwable) {
		super(chaveMensagem, throwable);
	}
}
