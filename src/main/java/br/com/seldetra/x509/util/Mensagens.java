/*
 * Resolves message text by key from a properties bundle and fills placeholders with MessageFormat.
 * getInstance lazily builds one shared instance for a fixed base and the JVM default locale. The
 * constructor reads a classpath properties file and falls back to ResourceBundle.getBundle on any
 * failure.
 */
package br.com.seldetra.x509.util;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Mensagens {
	private static Logger logger = LoggerFactory.getLogger(Mensagens.class);
	public static final Locale LOCALE_PADRAO = Locale.getDefault();
	private ResourceBundle bundle;
	private final MessageFormat messageFormat;
	private static Mensagens instance;
	
	protected Mensagens(String nomeBase, Locale locale) {
		try {
			String novaBase;
			
			// For example, base "br.com.seldetra.x509.bundle.padrao" and locale pt_BR give
			// "br/com/seldetra/x509/bundle/padrao/Mensagens_pt_BR.properties".
			novaBase = nomeBase.replaceAll("\\.", "/") + "/Mensagens_" + locale + ".properties";
			try (InputStream entrada = getClass().getClassLoader().getResourceAsStream(novaBase)) {
				bundle = new PropertyResourceBundle(entrada);
			}
		} catch (Exception e) {
			// Also reached when the file is absent, because the null stream makes the
			// PropertyResourceBundle constructor throw.
			bundle = ResourceBundle.getBundle(nomeBase + ".Mensagens", locale);
		}
		messageFormat = new MessageFormat("", locale);
	}
	
	public static synchronized Mensagens getInstance() {
		if (instance == null) {
			instance = new Mensagens("br.com.seldetra.x509.bundle.padrao", LOCALE_PADRAO);
		}
		return instance;
	}
	
	public String getString(String key) {
		try {
			return bundle.getString(key);
		} catch (Exception e) {
			logger.debug(e.getMessage(), e);
			return key;
		}
	}

	public String getString(String key, Object... args) {
		String result;

		result = getString(key);
		// A failed lookup yields the key itself, so it is returned unformatted.
		if (result.equals(key)) {
			return result;
		}
		// MessageFormat is not synchronized and this one is shared across callers, so setting the
		// pattern and formatting must happen under one lock.
		synchronized (messageFormat) {
			messageFormat.applyPattern(result);
			return messageFormat.format(args);
		}
	}
	
	/**
	 * Retorna o bundle da biblioteca <br>
	 * O bundle compreende as configurações de uma localidade específica.
	 * @return o valor do atributo bundle
	 */
	public ResourceBundle getBundle() {
		return bundle;
	}
}
