/*
 * Loads a Mensagens.properties file from the classpath folder named after a dotted package and
 * turns keys into text, applying MessageFormat when arguments are given. If the file can't be
 * read, it falls back to ResourceBundle.getBundle. getInstance lazily builds one shared instance
 * for the cache bundle under a class-wide lock. A key not found in this instance is retried in
 * that shared bundle and, failing that, returned unchanged.
 */
package br.com.seldetra.comuns.cache.util;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mensagens {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(Mensagens.class);

	public static final Locale LOCALE_PADRAO = new Locale("pt", "BR");
	private static Mensagens mensagens;
	private ResourceBundle bundle;
	private final MessageFormat formatador;

	protected Mensagens(String urlBundle, Locale locale) {
		try {
			// Dots become slashes, e.g. "br.com.seldetra.comuns.cache.bundle" gives
			// "br/com/seldetra/comuns/cache/bundle/Mensagens.properties".
			String url = urlBundle.replaceAll("\\.", "/") + "/Mensagens.properties";
			try (InputStream entrada = this.getClass().getClassLoader().getResourceAsStream(url)) {
				if (entrada == null) {
					// A missing resource is turned into an IOException so it takes the same
					// fallback path as a read failure.
					throw new IOException(url);
				}
				bundle = new PropertyResourceBundle(entrada);
			}
		} catch (IOException e) {
			// The fallback uses the slash form as base name with the given locale; if this also
			// fails, its MissingResourceException leaves the constructor.
			bundle = ResourceBundle.getBundle(urlBundle.replaceAll("\\.", "/"), locale);
			
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(e.getMessage(), e);
			} else {
				LOGGER.error(e.getMessage());
			}
		}
		formatador = new MessageFormat("", locale);
	}

	public static synchronized Mensagens getInstance() {
		if (mensagens == null) {
			mensagens = new Mensagens("br.com.seldetra.comuns.cache.bundle",
					LOCALE_PADRAO);
		}
		return mensagens;
	}

	public ResourceBundle getBundle() {
		return bundle;
	}

	public String getString(String chave) {
		try {
			return bundle.getString(chave);
		} catch (Exception e) {
			LOGGER.debug(e.getMessage(), e);
			// On any lookup failure, the key is retried in the shared instance's bundle and then
			// returned as is, so callers get the key instead of an exception.
			try {
				return getInstance().bundle.getString(chave);
			} catch (Exception ex) {
				LOGGER.debug(ex.getMessage(), ex);
				return chave;
			}
		}
	}

	public String getString(String chave, Object... args) {
		String resultado = getString(chave);
		// Formatting is skipped when the lookup gave back the key itself or args is null, so an
		// unknown key comes back unformatted.
		if (!resultado.equals(chave) && args != null) {
			// One MessageFormat serves every caller of this instance, so applyPattern and format
			// must run under the same lock.
			synchronized (formatador) {
				formatador.applyPattern(resultado);
				return formatador.format(args);
			}
		} else {
			return resultado;
		}
	}
}
