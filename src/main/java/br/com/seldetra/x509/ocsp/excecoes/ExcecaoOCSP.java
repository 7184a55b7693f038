/*
 * Reports OCSP failures through the base X509 exception, and each constructor passes its arguments
 * on to the matching superclass constructor.
 */
package br.com.seldetra.x509.ocsp.excecoes;

import br.com.seldetra.x509.excecoes.ExcecaoX509;

/**
 * Classe para exceções do OCSP.
 */
public class ExcecaoOCSP extends ExcecaoX509 {

	private static final long serialVersionUID = 8402207616049832843L;

	/**
	 * This message key is used by the no-argument and cause-only constructors, which take no
	 * message. It has the same form as the keys passed to Mensagens elsewhere.
	 */
	private static final String MENSAGEM_PADRAO = "excecao.x509.ocsp";

	public ExcecaoOCSP() {
		super(MENSAGEM_PADRAO);
	}

	public ExcecaoOCSP(String mensagem, Object... argumentos) {
		super(mensagem, argumentos);
	}

	public ExcecaoOCSP(String mensagem, String detalhe) {
		super(mensagem, detalhe);
	}

	public ExcecaoOCSP(String mensagem, String detalhe, Throwable causa) {
		super(mensagem, detalhe, causa);
	}

	public ExcecaoOCSP(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

	public ExcecaoOCSP(String mensagem, Throwable causa, Object... argumentos) {
		super(mensagem, causa, argumentos);
	}

	public ExcecaoOCSP(String mensagem) {
		super(mensagem);
	}

	public ExcecaoOCSP(Throwable causa) {
		super(MENSAGEM_PADRAO, causa);
	}
}
