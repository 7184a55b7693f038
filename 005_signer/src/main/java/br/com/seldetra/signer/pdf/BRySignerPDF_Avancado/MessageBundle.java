package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.base.util.Mensagens;

import java.util.Locale;

/**
 * Gerencia as mensagens do pacote PDF (bundle br.com.seldetra.signer.pdf.bundle); uma chave ausente e procurada
 * nas mensagens CMS.
 */
public final class MessageBundle extends Mensagens {

	private static Mensagens instancia;
	private static Mensagens instanciaPadrao;

	private MessageBundle(final String baseName, final Locale locale) {
		super(baseName, locale);
	}

	/**
	 * Retorna uma instancia do gerenciador de mensagens.
	 *
	 * @return instancia
	 */
	public static Mensagens getInstance() {
		if (instancia == null) {
			instancia = new MessageBundle("br.com.seldetra.signer.pdf.bundle", LOCALE_PADRAO);
			instanciaPadrao = MensagensCadesBundle.getMensagensCades();
		}
		return instancia;
	}

	public static Mensagens carregar() {
		return getInstance();
	}

	@Override
	public final String getString(final String key) {
		final String mensagem = super.getString(key);
		if (mensagem.equals(key)) return instanciaPadrao.getString(key);
		else return mensagem;
	}

	@Override
	public final String getString(final String key, final Object... params) {
		final String mensagem = super.getString(key, params);
		if (mensagem.equals(key)) return instanciaPadrao.getString(key, params);
		else return mensagem;
	}
}
