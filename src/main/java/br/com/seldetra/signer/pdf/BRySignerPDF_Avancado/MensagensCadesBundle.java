/*
 * Looks up messages in the CMS bundle and falls back to the default messages for any key it cannot
 * resolve; getMensagensCades must run before getString, since it sets the shared static fallback.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.base.util.Mensagens;

import java.util.Locale;

/**
 * Classe responsável por retornar o bundle para internacionalização das mensagens.
 * Chaves não encontradas são buscadas nas mensagens padrão.
 */
public final class MensagensCadesBundle extends Mensagens {

	private static Mensagens mensagensCades;

	private static Mensagens mensagensPadrao;

	private MensagensCadesBundle(final String basename, final Locale locale) {

		super(basename, locale);
	}

	public static Mensagens getMensagensCades() {

		// Each call builds a new bundle and replaces both static fields.
		mensagensCades = new MensagensCadesBundle("br.com.seldetra.signer.cms.bundle",
				Locale.getDefault());
		mensagensPadrao = Mensagens.getInstance();
		return mensagensCades;
	}

	@Override
	public final String getString(final String key) {

		String mensagem;
		// A result equal to the key itself counts as not found, so the default messages answer
		// instead.
		if ((mensagem = super.getString(key)).equals(key)) {
			return mensagensPadrao.getString(key);
		}
		return mensagem;
	}

	@Override
	public final String getString(final String key, final Object... args) {

		String mensagem;
		if ((mensagem = super.getString(key, args)).equals(key)) {
			return mensagensPadrao.getString(key, args);
		}
		return mensagem;
	}
}
