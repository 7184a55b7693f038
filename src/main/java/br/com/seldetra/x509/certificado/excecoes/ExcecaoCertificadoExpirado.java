/*
 * Reports an expired certificate as a subtype of ExcecaoCertificadoInvalido, with constructors
 * that forward their arguments up the chain. Its default key is excecao.x509.certificado.invalido,
 * the same key as ExcecaoCertificadoInvalido. No-argument and cause-only instances therefore carry
 * the same message and getChave value as that parent. Only the runtime type tells them apart.
 */
package br.com.seldetra.x509.certificado.excecoes;

public class ExcecaoCertificadoExpirado extends ExcecaoCertificadoInvalido {
	private static final long serialVersionUID = -7040116510451632142L;
	private static final String chaveMensagem = "excecao.x509.certificado.invalido";

	public ExcecaoCertificadoExpirado() {
		super(chaveMensagem);
	}

	/**
	 * The String is forwarded as a key and resolved through Mensagens.
	 */
	public ExcecaoCertificadoExpirado(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCertificadoExpirado(String mensagem, Object... argumentos) {
		super(mensagem, argumentos);
	}

	/**
	 * mensagem is used as the message unchanged; chave is only stored as the key.
	 */
	public ExcecaoCertificadoExpirado(String mensagem, String chave) {
		super(mensagem, chave);
	}

	public ExcecaoCertificadoExpirado(String mensagem, String chave, Throwable throwable) {
		super(mensagem, chave, throwable);
	}

	public ExcecaoCertificadoExpirado(String chave, Throwable throwable) {
		super(chave, throwable);
	}

	public ExcecaoCertificadoExpirado(String chave, Throwable throwable, Object... argumentos) {
		super(chave, throwable, argumentos);
	}

	public ExcecaoCertificadoExpirado(Throwable cause) {
		super(chaveMensagem, cause);
	}
}
