/*
 * Reports a certificate that is not yet valid. It extends ExcecaoCertificadoInvalido, so a catch
 * of that type also takes this one. Every constructor forwards its arguments up the chain. Only
 * the no-argument and cause-only constructors supply excecao.x509.certificado.ainda.nao.valido as
 * the key.
 */
package br.com.seldetra.x509.certificado.excecoes;

public class ExcecaoCertificadoAindaNaoValido extends ExcecaoCertificadoInvalido {
	private static final long serialVersionUID = -8991201870480460340L;
	private static final String chaveMensagem = "excecao.x509.certificado.ainda.nao.valido";

	public ExcecaoCertificadoAindaNaoValido() {
		super(chaveMensagem);
	}

	/**
	 * Despite the parameter name, this String goes up as a key and is looked up through Mensagens.
	 * It is not used as literal text.
	 */
	public ExcecaoCertificadoAindaNaoValido(String mensagem) {
		super(mensagem);
	}

	public ExcecaoCertificadoAindaNaoValido(String mensagem, Object... argumentos) {
		super(mensagem, argumentos);
	}

	/**
	 * mensagem becomes the message unchanged and chave the stored key. Two Strings choose this constructor
	 * before the varargs one, so no lookup occurs.
	 */
	public ExcecaoCertificadoAindaNaoValido(String mensagem, String chave) {
		super(mensagem, chave);
	}

	public ExcecaoCertificadoAindaNaoValido(String mensagem, String chave, Throwable throwable) {
		super(mensagem, chave, throwable);
	}

	public ExcecaoCertificadoAindaNaoValido(String chave, Throwable throwable) {
		super(chave, throwable);
	}

	public ExcecaoCertificadoAindaNaoValido(String chave, Throwable throwable, Object... argumentos) {
		super(chave, throwable, argumentos);
	}

	public ExcecaoCertificadoAindaNaoValido(Throwable cause) {
		super(chaveMensagem, cause);
	}
}
