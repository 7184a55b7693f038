package br.com.seldetra.x509.certificado.excecoes;

/**
 * Subtype of ExcecaoCertificadoInvalido, so any catch of that type also receives this exception.
 */
public class ExcecaoCertificadoEstadoDesconhecido extends ExcecaoCertificadoInvalido {
	
	private static final long serialVersionUID = -9219639167196886898L;
	private static final String chaveMensagem = "excecao.x509.certificado.estado.desconhecido";

	public ExcecaoCertificadoEstadoDesconhecido() {
		super(chaveMensagem);
	}

	public ExcecaoCertificadoEstadoDesconhecido(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCertificadoEstadoDesconhecido(String mensagem, Object... argumentos) {
		super(mensagem, argumentos);
	}

	/**
	 * No message lookup here: s is the text and s1 is kept as the key. Two String arguments always
	 * resolve to this constructor.
	 */
	public ExcecaoCertificadoEstadoDesconhecido(String s, String s1) {
		super(s, s1);
	}

	public ExcecaoCertificadoEstadoDesconhecido(String s, String s1, Throwable throwable) {
		super(s, s1, throwable);
	}

	public ExcecaoCertificadoEstadoDesconhecido(String s, Throwable throwable) {
		super(s, throwable);
	}

	public ExcecaoCertificadoEstadoDesconhecido(String s, Throwable throwable, Object... argumentos) {
		super(s, throwable, argumentos);
	}

	public ExcecaoCertificadoEstadoDesconhecido(Throwable cause) {
		super(chaveMensagem, cause);
	}
}
