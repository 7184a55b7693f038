/*
 * Exception type that passes each constructor's arguments unchanged to ExcecaoCertificado, using
 * its own chaveMensagem where no key or message is given.
 */
package br.com.seldetra.x509.certificado.excecoes;

/**
 * Direct child of ExcecaoCertificado, outside the ExcecaoCertificadoInvalido branch.
 */
public class ExcecaoSenhaInvalida extends ExcecaoCertificado {

	private static final long serialVersionUID = 902837386608088015L;
	private static final String chaveMensagem = "excecao.x509.certificado.senha.invalida";

	/**
	 * Default and cause-only constructors use chaveMensagem both as lookup key and as stored
	 * key.
	 */
	public ExcecaoSenhaInvalida() {
		super(chaveMensagem);
	}

	public ExcecaoSenhaInvalida(String mensagem) {
		super(mensagem);
	}

	/**
	 * Used only with at least one extra argument; a lone String picks the single-String
	 * constructor, because varargs overloads are tried last.
	 */
	public ExcecaoSenhaInvalida(String mensagem, Object... argumentos) {
		super(mensagem, argumentos);
	}

	/**
	 * Two String arguments resolve here rather than to the varargs constructor, so the second
	 * String is not treated as a format argument.
	 */
	public ExcecaoSenhaInvalida(String mensagem, String chave) {
		super(mensagem, chave);
	}

	public ExcecaoSenhaInvalida(String mensagem, String chave, Throwable throwable) {
		super(mensagem, chave, throwable);
	}

	public ExcecaoSenhaInvalida(String chave, Throwable throwable) {
		super(chave, throwable);
	}

	public ExcecaoSenhaInvalida(String chave, Throwable throwable, Object... argumentos) {
		super(chave, throwable, argumentos);
	}

	public ExcecaoSenhaInvalida(Throwable cause) {
		super(chaveMensagem, cause);
	}
}
