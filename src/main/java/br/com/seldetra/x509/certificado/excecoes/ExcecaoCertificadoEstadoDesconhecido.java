/*
 * Reports a certificate whose state is unknown. It extends ExcecaoCertificadoInvalido, and its
 * constructors forward their arguments up the chain unchanged. The no-argument and cause-only
 * constructors fall back to excecao.x509.certificado.estado.desconhecido as the key.
 */
package br.com.seldetra.x509.certificado.excecoes;

public class ExcecaoCertificadoEstadoDesconhecido extends ExcecaoCertificadoInvalido {
	
	private static final long serialVersionUID = -9219639167196886898L;
	private static final String chaveMensagem = "excecao.x509.certificado.estado.desconhecido";

	public ExcecaoCertificadoEstadoDesconhecido() {
		super(chaveMensagem);
	}

	public ExcecaoCertificadoEstadoDesconhecido(String mensagem) {
		super(mensagem);
	}

	/**
	 * The first argument is treated as a key and the varargs are formatted into its looked-up
	 * message. If the second argument's static type is Throwable, the call binds to a Throwable
	 * constructor instead, so that value becomes the cause rather than a format argument.
	 */
	public ExcecaoCertificadoEstadoDesconhecido(String mensagem, Object... argumentos) {
		super(mensagem, argumentos);
	}

	/**
	 * No message lookup here: mensagem is the text and chave is kept as the key. Two String arguments always
	 * resolve to this constructor.
	 */
	public ExcecaoCertificadoEstadoDesconhecido(String mensagem, String chave) {
		super(mensagem, chave);
	}

	public ExcecaoCertificadoEstadoDesconhecido(String mensagem, String chave, Throwable throwable) {
		super(mensagem, chave, throwable);
	}

	public ExcecaoCertificadoEstadoDesconhecido(String chave, Throwable throwable) {
		super(chave, throwable);
	}

	public ExcecaoCertificadoEstadoDesconhecido(String chave, Throwable throwable, Object... argumentos) {
		super(chave, throwable, argumentos);
	}

	public ExcecaoCertificadoEstadoDesconhecido(Throwable cause) {
		super(chaveMensagem, cause);
	}
}
