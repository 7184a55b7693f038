/*
 * Exception for errors in PDF signing. Constructors that get no explicit message look the key up
 * in the MensagensPdf singleton, and may format it with arguments, before handing key and text to
 * ExcecaoSigner. Constructors without a key use "excecao.signer.pdf".
 */
package br.com.seldetra.signer.pdf.excecoes;

import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

public class ExcecaoPDF extends ExcecaoSigner {
	private static final long serialVersionUID = -5330520276752303936L;

	/**
	 * Key used by the no-argument constructor and the Throwable-only constructor, so those still
	 * get a resolvable message.
	 */
	private static String defaultKey = "excecao.signer.pdf";

	public ExcecaoPDF() {
		super(defaultKey, MensagensPdf.getInstancia().getString(defaultKey));
	}

	public ExcecaoPDF(final String chave) {
		super(chave, MensagensPdf.getInstancia().getString(chave));
	}

	public ExcecaoPDF(final String chave, final Object... argumentos) {
		super(chave, MensagensPdf.getInstancia().getString(chave, argumentos));
	}

	private ExcecaoPDF(final String chave, final String mensagem) {
		super(chave, mensagem);
	}

	/**
	 * The message is passed through as given and not looked up in MensagensPdf, so callers can
	 * supply text that has no key in the bundle.
	 */
	public ExcecaoPDF(final String chave, final String mensagem, final Throwable e) {
		super(chave, mensagem, e);
	}

	public ExcecaoPDF(final String chave, final Throwable e) {
		super(chave, MensagensPdf.getInstancia().getString(chave), e);
	}

	private ExcecaoPDF(final String chave, final Throwable e, final Object... argumentos) {
		super(chave, MensagensPdf.getInstancia().getString(chave, argumentos), e);
	}

	public ExcecaoPDF(final Throwable e) {
		super(defaultKey, MensagensPdf.getInstancia().getString(defaultKey), e);
	}

}
