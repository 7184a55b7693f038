/*
 * Reports a revoked certificate as a subtype of ExcecaoCertificadoInvalido. Each constructor
 * forwards its arguments unchanged. The no-argument and cause-only constructors supply
 * excecao.x509.certificado.revogado as the key.
 */
package br.com.seldetra.x509.certificado.excecoes;

public class ExcecaoCertificadoRevogado extends ExcecaoCertificadoInvalido {
	
	private static final long serialVersionUID = -3851781747637670562L;
	private static final String chaveMensagem = "excecao.x509.certificado.revogado";

	public ExcecaoCertificadoRevogado() {
		super(chaveMensagem);
	}

	public ExcecaoCertificadoRevogado(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCertificadoRevogado(String mensagem, Object... argumentos) {
		super(mensagem, argumentos);
	}

	/**
	 * The first String is the literal message and the second only the stored key. No lookup
	 * happens here.
	 */
	public ExcecaoCertificadoRevogado(String mensagem, String chave) {
		super(mensagem, chave);
	}

	public ExcecaoCertificadoRevogado(String mensagem, String chave, Throwable throwable) {
		super(mensagem, chave, throwable);
	}

	/**
	 * The key is resolved through Mensagens and the throwable is attached as the cause.
	 */
	public ExcecaoCertificadoRevogado(String chave, Throwable throwable) {
		super(chave, throwable);
	}

	public ExcecaoCertificadoRevogado(String chave, Throwable throwable, Object... argumentos) {
		super(chave, throwable, argumentos);
	}

	/**
	 * The cause is kept, but the message always comes from chaveMensagem, not from the cause.
	 */
	public ExcecaoCertificadoRevogado(Throwable cause) {
		super(chaveMensagem, cause);
	}
}
