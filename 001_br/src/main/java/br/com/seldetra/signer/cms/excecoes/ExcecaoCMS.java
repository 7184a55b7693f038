/*
 * Builds CMS signer exceptions whose message text is looked up by key in the CMS message bundle.
 * Constructors without a key use the default key, varargs constructors pass their arguments to the
 * bundle lookup for formatting, and the constructors taking an explicit message skip the lookup.
 */
package br.com.seldetra.signer.cms.excecoes;

import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.cms.BRySignerCMS_Basico.CmsMessages;

public class ExcecaoCMS extends ExcecaoSigner {

	private static final long serialVersionUID = -3816336119106297068L;
	private static String defaultKey = "excecao.signer.cms";

	public ExcecaoCMS() {
		super(defaultKey, CmsMessages.getCmsMessages().getString(defaultKey));
	}

	public ExcecaoCMS(final String chave) {
		super(chave, CmsMessages.getCmsMessages().getString(chave));
	}

	public ExcecaoCMS(final String chave, final Object... argumentos) {
		super(chave, CmsMessages.getCmsMessages().getString(chave, argumentos));
	}

	/**
	 * Private, so outside callers passing a key and one String reach the varargs constructor,
	 * where that String becomes a format argument rather than the message.
	 */
	private ExcecaoCMS(final String chave, final String mensagem) {
		super(chave, mensagem);
	}

	/**
	 * The message is used as given, without any bundle lookup.
	 */
	public ExcecaoCMS(final String chave, final String mensagem, final Throwable causa) {
		super(chave, mensagem, causa);
	}

	public ExcecaoCMS(final String chave, final Throwable causa) {
		super(chave, CmsMessages.getCmsMessages().getString(chave), causa);
	}

	public ExcecaoCMS(final String chave, final Throwable causa, final Object... argumentos) {
		super(chave, CmsMessages.getCmsMessages().getString(chave, argumentos), causa);
	}

	public ExcecaoCMS(final Throwable causa) {
		super(defaultKey, CmsMessages.getCmsMessages().getString(defaultKey), causa);
	}

}
