/*
 * Reports a certificate used for a purpose it does not allow. It extends ExcecaoCertificado
 * directly, not ExcecaoCertificadoInvalido, so a catch of ExcecaoCertificadoInvalido does not take
 * it. Constructors forward their arguments unchanged. The no-argument and cause-only ones use
 * excecao.x509.certificado.proposito.invalido as the key.
 */
package br.com.seldetra.x509.certificado.excecoes;

public class ExcecaoCertificadoPropositoInvalido extends ExcecaoCertificado {
	private static final long serialVersionUID = 91542701160098262L;
	private static final String chaveMensagem = "excecao.x509.certificado.proposito.invalido";

	public ExcecaoCertificadoPropositoInvalido() {
		super(chaveMensagem);
	}

	/**
	 * Although the parameter is named mensagem, the value travels up as a key and its text is
	 * looked up through Mensagens.
	 */
	public ExcecaoCertificadoPropositoInvalido(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCertificadoPropositoInvalido(String mensagem, Object... argumentos) {
		super(mensagem, argumentos);
	}

	/**
	 * mensagem is the literal message and chave the key. Two Strings bind here instead of to the varargs
	 * constructor.
	 */
	public ExcecaoCertificadoPropositoInvalido(String mensagem, String chave) {
		super(mensagem, chave);
	}

	public ExcecaoCertificadoPropositoInvalido(String mensagem, String chave, Throwable throwable) {
		super(mensagem, chave, throwable);
	}

	public ExcecaoCertificadoPropositoInvalido(String chave, Throwable throwable) {
		super(chave, throwable);
	}

	public ExcecaoCertificadoPropositoInvalido(String chave, Throwable throwable, Object... argumentos) {
		super(chave, throwable, argumentos);
	}

	public ExcecaoCertificadoPropositoInvalido(Throwable cause) {
		super(chaveMensagem, cause);
	}
}
