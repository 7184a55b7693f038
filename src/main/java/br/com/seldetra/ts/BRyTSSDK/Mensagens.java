/*
 * A lazily created singleton that looks up message keys in a fixed bundle for the pt-BR locale. It
 * returns the key itself when the bundle, the key or the entry is missing.
 */
package br.com.seldetra.ts.BRyTSSDK;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Mensagens da biblioteca de carimbo do tempo, lidas do bundle
 * br/com/seldetra/ts/bundle/padrao/Mensagens.properties. Uma chave ausente é devolvida como a
 * própria mensagem.
 */
public final class Mensagens {

	private static final String BUNDLE = "br.com.seldetra.ts.bundle.padrao.Mensagens";
	private static final Locale LOCALE_PADRAO = new Locale("pt", "BR");
	private static Mensagens instancia;

	private final ResourceBundle bundle;

	private Mensagens() {
		ResourceBundle lido;
		try {
			lido = ResourceBundle.getBundle(BUNDLE, LOCALE_PADRAO, Mensagens.class.getClassLoader());
		} catch (MissingResourceException e) {
			lido = null;
		}
		this.bundle = lido;
	}

	public static synchronized Mensagens getInstancia() {
		if (instancia == null) {
			instancia = new Mensagens();
		}
		return instancia;
	}

	public String getMensagem(String chave) {
		if (bundle == null || chave == null || !bundle.containsKey(chave)) {
			return chave;
		}
		return bundle.getString(chave);
	}

	public String getMensagem(String chave, Object... args) {
		String mensagem = getMensagem(chave);
		// Arguments are formatted only for a message found in the bundle. For example,
		// getMensagem("x", 1) with no entry returns "x" unformatted.
		if (args == null || args.length == 0 || mensagem == null || mensagem.equals(chave)) {
			return mensagem;
		}
		return new MessageFormat(mensagem, LOCALE_PADRAO).format(args);
	}
}
