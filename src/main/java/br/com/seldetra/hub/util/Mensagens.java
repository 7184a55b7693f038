package br.com.seldetra.hub.util;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/** Classe para recuperar mensagens de um determinado bundle associado. */
public class Mensagens {
	
	private ResourceBundle bundle;
	
	private static MessageFormat formatador;
	
	private static Mensagens mensagens = null;
	
	/**
	 * Construtor.
	 *
	 * @urlBundle Caminho do bundle.
	 * @locale Referência de localização
	 */
	private Mensagens(final String urlBundle, final Locale locale) {
		try {
			final String url = urlBundle.replaceAll("\\.", "/") + "/Mensagens_" + locale + ".properties";
			try (InputStream entrada = getClass().getClassLoader().getResourceAsStream(url)) {
				bundle = new PropertyResourceBundle(entrada);
			}
		} catch (final Exception e) {
			final String url = urlBundle + ".Mensagens_pt_BR";
			bundle = ResourceBundle.getBundle(url, locale);
		}
		formatador = new MessageFormat("", locale);
	}
	
	/***
	 * Implementação do método Getter da instância.
	 *
	 * @return Mensagens instância contendo o bundle de trabalho.
	 */
	
	public static synchronized Mensagens getInstance() {
		if (mensagens == null) {
			mensagens = new Mensagens("bundle", Locale.getDefault());
		}
		
		return mensagens;
	}
	
	/***
	 * Implementação do método getBundle.
	 *
	 * @return ResourceBundle Recurso ligado à instância da classe
	 */
	
	public ResourceBundle getBundle() {
		return bundle;
	}
	
	/**
	 * Implementação do método getString.
	 *
	 * @param chave Chave a ser procurada no bundle
	 * @return String Valor referente à chave no bundle de mensagens
	 */
	
	public String getString(final String chave) {
		try {
			return bundle.getString(chave);
		} catch (final Exception e) {
			try {
				return getInstance().bundle.getString(chave);
			} catch (final Exception e2) {
				return chave;
			}
		}
	}
	
	/**
	 * Implementação do método getString.
	 *
	 * @param chave Chave a ser procurada no bundle
	 * @param args Lista de argumentos como parâmetros
	 * @return String Valor referente à chave no bundle de mensagens
	 */
	
	public String getString(final String chave, final Object... args) {
		final String resultado = getString(chave);
		if (resultado.equals(chave) || args == null) {
			return resultado;
		}
		
		synchronized (formatador) {
			formatador.applyPattern(resultado);
			return formatador.format(args);
		}
	}
}
