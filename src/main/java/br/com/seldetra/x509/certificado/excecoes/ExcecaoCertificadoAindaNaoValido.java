package br.com.seldetra.x509.certificado.excecoes;

/**
 * Subtype of ExcecaoCertificadoInvalido, so handlers catching that type also catch this one.
 */
public class ExcecaoCertificadoAindaNaoValido extends ExcecaoCertificadoInvalido {
	private static final long serialVersionUID = -8991201870480460340L;
	private static final String chaveMensagem = "excecao.x509.certificado.ainda.nao.valido";

	public ExcecaoCertificadoAindaNaoValido() {
		super(chaveMensagem);
	}

	public ExcecaoCertificadoAindaNaoValido(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCertificadoAindaNaoValido(String mensagem, Object... argumentos) {
		super(mensagem, argumentos);
	}

	/**
	 * s becomes the message unchanged and s1 the stored key. Two Strings choose this constructor
	 * before the varargs one, so no lookup occurs.
	 */
	public ExcecaoCertificadoAindaNaoValido(String s, String s1) {
		super(s, s1);
	}

	public ExcecaoCertificadoAindaNaoValido(String s, String s1, Throwable throwable) {
		super(s, s1, throwable);
	}

	public ExcecaoCertificadoAindaNaoValido(String s, Throwable throwable) {
		super(s, throwable);
	}

	public ExcecaoCertificadoAindaNaoValido(String s, Throwable throwable, Object... argumentos) {
		super(s, throwable, argumentos);
	}

	public ExcecaoCertificadoAindaNaoValido(Throwable cause) {
		super(chaveMensagem, cause);
	}
}
