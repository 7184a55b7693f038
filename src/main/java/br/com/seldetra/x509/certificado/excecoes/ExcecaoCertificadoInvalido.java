/*
 * Parent of the not-yet-valid, unknown-state, expired and revoked certificate exceptions. Catching
 * it covers all of those. It extends ExcecaoCertificado, and each constructor passes its arguments
 * through unchanged. The no-argument and cause-only constructors use
 * excecao.x509.certificado.invalido as the key.
 */
package br.com.seldetra.x509.certificado.excecoes;

public class ExcecaoCertificadoInvalido extends ExcecaoCertificado {
	private static final long serialVersionUID = 456341415692217757L;
	private static final String chaveMensagem = "excecao.x509.certificado.invalido";

	public ExcecaoCertificadoInvalido() {
		super(chaveMensagem);
	}

	public ExcecaoCertificadoInvalido(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCertificadoInvalido(String mensagem, Object... argumentos) {
		super(mensagem, argumentos);
	}

	public ExcecaoCertificadoInvalido(String mensagem, String chave) {
		super(mensagem, chave);
	}

	public ExcecaoCertificadoInvalido(String mensagem, String chave, Throwable throwable) {
		super(mensagem, chave, throwable);
	}

	public ExcecaoCertificadoInvalido(String chave, Throwable throwable) {
		super(chave, throwable);
	}

	public ExcecaoCertificadoInvalido(String chave, Throwable throwable, Object... argumentos) {
		super(chave, throwable, argumentos);
	}

	/**
	 * The message is looked up from the default key and is never taken from the cause.
	 */
	public ExcecaoCertificadoInvalido(Throwable cause) {
		super(chaveMensagem, cause);
	}
}
