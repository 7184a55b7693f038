/*
 * Builds CMS errors for the signer. The message text is looked up by key in the CAdES message
 * bundle and can be formatted with parameters and chained to a cause. Constructors that take no
 * key use the default key, and every constructor passes the key and its text to ExcecaoSigner.
 */
package br.com.seldetra.signer.cms.excecoes;

import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.MensagensCadesBundle;

/**
 * Classe responsável por representar as exceções CMS do SIGNER.
 *
 */
public class ExcecaoCMS extends ExcecaoSigner {

	private static final long serialVersionUID = -3816336119106297068L;

	/**
	 * Key used by the constructors that take no key; since it is static and not final, changing it
	 * affects every later default exception.
	 */
	private static String chaveMensagemPadrao = "excecao.signer.cms";

	public ExcecaoCMS() {
		super(chaveMensagemPadrao, MensagensCadesBundle.getMensagensCades().getString(chaveMensagemPadrao));
	}

	public ExcecaoCMS(String chave) {
		super(chave, MensagensCadesBundle.getMensagensCades().getString(chave));
	}

	public ExcecaoCMS(String chave, Object... parametros) {
		super(chave, MensagensCadesBundle.getMensagensCades().getString(chave, parametros));
	}

	/**
	 * Keeps already resolved text without a bundle lookup; because it is private, outside callers
	 * passing two strings reach the varargs constructor, so their second string becomes a format
	 * parameter.
	 */
	private ExcecaoCMS(String chave, String mensagem) {
		super(chave, mensagem);
	}

	/**
	 * The given message is used as is; the key is stored but not looked up.
	 */
	public ExcecaoCMS(String chave, String mensagem, Throwable causa) {
		super(chave, mensagem, causa);
	}

	public ExcecaoCMS(String chave, Throwable causa) {
		super(chave, MensagensCadesBundle.getMensagensCades().getString(chave), causa);
	}

	public ExcecaoCMS(String chave, Throwable causa, Object... parametros) {
		super(chave, MensagensCadesBundle.getMensagensCades().getString(chave, parametros), causa);
	}

	public ExcecaoCMS(Throwable causa) {
		super(chaveMensagemPadrao, MensagensCadesBundle.getMensagensCades().getString(chaveMensagemPadrao), causa);
	}
}
