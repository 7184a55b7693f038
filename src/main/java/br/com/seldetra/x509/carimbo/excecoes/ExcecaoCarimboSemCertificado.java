/*
 * ExcecaoCarimbo subtype for problems with the certificate behind a carimbo signature. It declares
 * no instance fields, and its constructors forward their arguments unchanged to the superclass.
 */
package br.com.seldetra.x509.carimbo.excecoes;

/**
 * Excecao agregadora de informacoes durante validacao do certificado
 * utilizado na assinatura do carimbo do tempo
 *
 */
public class ExcecaoCarimboSemCertificado  extends ExcecaoCarimbo {

	private static final long serialVersionUID = 1431420009993698340L;

	/**
	 * Message string used when the caller passes none.
	 */
	private static final String defaultMessage = "excecao.x509.carimbo.certificado";

	public ExcecaoCarimboSemCertificado() {
		super(defaultMessage);
	}

	public ExcecaoCarimboSemCertificado(String chave) {
		super(chave);
	}

	public ExcecaoCarimboSemCertificado(String chave, Object... templateParams) {
		super(chave, templateParams);
	}

	public ExcecaoCarimboSemCertificado(String chave, String adicional) {
		super(chave, adicional);
	}

	public ExcecaoCarimboSemCertificado(String chave, String adicional, Throwable causa) {
		super(chave, adicional, causa);
	}

	public ExcecaoCarimboSemCertificado(String msg, Throwable cause) {
		super(msg, cause);
	}

	public ExcecaoCarimboSemCertificado(String chave, Throwable causa, Object... templateParams) {
		super(chave, causa, templateParams);
	}

	/**
	 * A bare cause still gets the default string as its message argument; nothing is derived from
	 * the cause.
	 */
	public ExcecaoCarimboSemCertificado(Throwable cause) {
		super(defaultMessage, cause);
	}

}
