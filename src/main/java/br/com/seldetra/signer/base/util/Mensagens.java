package br.com.seldetra.signer.base.util;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Classe de utilizada para mensagens no idioma local da máquina.
 */
public class Mensagens {
	public static final java.util.Locale LOCALE_PADRAO = java.util.Locale.getDefault();

	private static Mensagens instancia;
	private ResourceBundle bundle;
	private final MessageFormat formatador;

	/**
	 * A properties file is first loaded directly through the class loader. For example,
	 * "br.com.seldetra.signer.base.bundle" with locale pt_BR becomes
	 * "br/com/seldetra/signer/base/bundle/Mensagens_pt_BR.properties". A missing file makes the
	 * constructor throw, which triggers the standard ResourceBundle lookup.
	 */
	protected Mensagens(String pathPacote, Locale padrao) {
		try {
			String arquivo = pathPacote.replaceAll("\\.", "/") + "/Mensagens_" + padrao + ".properties";
			try (InputStream entrada = getClass().getClassLoader().getResourceAsStream(arquivo)) {
				bundle = new PropertyResourceBundle(entrada);
			}
		} catch (Exception e) {
			/* Configuração padrão, utilizando o internacionalizador. */
			bundle = ResourceBundle.getBundle(pathPacote + ".Mensagens", padrao);
		}
		formatador = new MessageFormat("", padrao);
	}

	public static Mensagens getInstance() {
		if (instancia == null) {
			instancia = new Mensagens("br.com.seldetra.signer.base.bundle", Locale.getDefault());
		}
		return instancia;
	}

	public ResourceBundle getBundle() {
		return bundle;
	}

	/**
	 * Lookup falls back to the default singleton's bundle, and then to the key itself, so this
	 * method never throws for an unknown key.
	 */
	public String getString(String chave) {
		try {
			return bundle.getString(chave);
		} catch (Exception e) {
			try {
				return getInstance().bundle.getString(chave);
			} catch (Exception e1) {
				return chave;
			}
		}
	}

	public String getString(String chave, Object... argumentos) {
		String pattern = getString(chave);
		// An unknown key is returned unformatted, since the key itself is not a pattern.
		if (pattern.equals(chave) || argumentos == null) {
			return pattern;
		}

		formatador.applyPattern(pattern);
		return formatador.format(argumentos);
	}
}
