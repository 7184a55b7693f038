package br.com.seldetra.x509.certificado.excecoes;

/**
 * Extends ExcecaoCertificado directly, not ExcecaoCertificadoInvalido, so a catch of
 * ExcecaoCertificadoInvalido does not see it.
 */
public class ExcecaoCertificadoPropositoInvalido extends ExcecaoCertificado {
	private static final long serialVersionUID = 91542701160098262L;
	private static final String chaveMensagem = "excecao.x509.certificado.proposito.invalido";

	public ExcecaoCertificadoPropositoInvalido() {
		super(chaveMensagem);
	}

	public ExcecaoCertificadoPropositoInvalido(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCertificadoPropositoInvalido(String mensagem, Object... argumentos) {
		super(mensagem, argumentos);
	}

	/**
	 * s is the literal message and s1 the key. Two Strings bind here instead of to the varargs
	 * constructor.
	 */
	public ExcecaoCertificadoPropositoInvalido(String s, String s1) {
		super(s, s1);
	}

	public ExcecaoCertificadoPropositoInvalido(String s, String s1, Throwable throwable) {
		super(s, s1, throwable);
	}

	public ExcecaoCertificadoPropositoInvalido(String s, Throwable throwable) {
		super(s, throwable);
	}

	public ExcecaoCertificadoPropositoInvalido(String s, Throwable throwable, Object... argumentos) {
		super(s, throwable, argumentos);
	}

	public ExcecaoCertificadoPropositoInvalido(Throwable cause) {
		super(chaveMensagem, cause);
	}
}
