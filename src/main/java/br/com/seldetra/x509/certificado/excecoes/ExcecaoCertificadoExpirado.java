package br.com.seldetra.x509.certificado.excecoes;

public class ExcecaoCertificadoExpirado extends ExcecaoCertificadoInvalido {
	private static final long serialVersionUID = -7040116510451632142L;
	/**
	 * Same key as ExcecaoCertificadoInvalido, so getChave cannot tell these two apart. Distinguish
	 * them by type.
	 */
	private static final String chaveMensagem = "excecao.x509.certificado.invalido";

	public ExcecaoCertificadoExpirado() {
		super(chaveMensagem);
	}

	public ExcecaoCertificadoExpirado(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCertificadoExpirado(String mensagem, Object... argumentos) {
		super(mensagem, argumentos);
	}

	/**
	 * s is used as the message unchanged; s1 is only stored as the key.
	 */
	public ExcecaoCertificadoExpirado(String s, String s1) {
		super(s, s1);
	}

	public ExcecaoCertificadoExpirado(String s, String s1, Throwable throwable) {
		super(s, s1, throwable);
	}

	public ExcecaoCertificadoExpirado(String s, Throwable throwable) {
		super(s, throwable);
	}

	public ExcecaoCertificadoExpirado(String s, Throwable throwable, Object... argumentos) {
		super(s, throwable, argumentos);
	}

	public ExcecaoCertificadoExpirado(Throwable cause) {
		super(chaveMensagem, cause);
	}
}
