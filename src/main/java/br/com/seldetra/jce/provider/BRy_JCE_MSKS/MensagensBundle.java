package br.com.seldetra.jce.provider.BRy_JCE_MSKS;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MensagensBundle {
	
	private static Logger LOGGER = Logger.getLogger(MensagensBundle.class.getSimpleName());
	private static Locale LOCALE_PADRAO = new Locale("pt", "BR");
	
	private ResourceBundle bundle;
	private final MessageFormat formatador;

	private static MensagensBundle instancia;

	private MensagensBundle(String pacote, Locale locale) {
		try {
			// Dots become slashes, e.g. "a.b.c" becomes "a/b/c/Mensagens.properties", which is
			// looked up through the class loader.
			String caminho = pacote.replaceAll("\\.", "/") + "/Mensagens.properties";
			
			try (InputStream entrada = getClass().getClassLoader().getResourceAsStream(caminho)) {
				bundle = new PropertyResourceBundle(entrada);
			}
		} catch (IOException e) {
			// On a read error, falls back to the standard bundle lookup for the locale. A full
			// stack trace is logged only at CONFIG level.
			bundle = ResourceBundle.getBundle(pacote.replaceAll("\\.", "/"), locale);
			
			if (LOGGER.isLoggable(Level.CONFIG)) {
				LOGGER.log(Level.CONFIG, e.getMessage(), e);
			} else {
				LOGGER.severe(e.getMessage());
			}
		}
		
		// The pattern is replaced on each format call. The locale fixes how numbers and dates are
		// rendered.
		this.formatador = new MessageFormat("", locale);
	}
	
	public static synchronized MensagensBundle getInstancia() {
		// Created on the first call and reused afterwards.
		if (instancia == null) {
			instancia = new MensagensBundle("br.com.seldetra.jce.provider.ms.bundle.padrao", LOCALE_PADRAO);
		}
		return instancia;
	}
	

	/**
	 * 
	 * Método responsável por retornar a mensagem relacionada a uma chave contida no bundle.
	 *
	 * @param chave - Chave de acesso a uma mensagem específica.
	 * @return - Mensagem correspondente a chave informada.
	 */
	public final String getMensagem(String chave) {
		try {
			// A missing key returns the key itself instead of throwing, so callers always get some
			// text.
			return bundle.getString(chave);
		} catch (Exception e) {
			LOGGER.config(e.getMessage());
			return chave;
		}
	}

	/**
	 * 
	 * Método responsável por formatar a mensagem, substituindo seus parâmetros, conforme a formatação específica informada.
	 *
	 * @param chave - Retorna a mensagem relacionada a chave e utiliza como base de formatação os valores informados como parâmetro.
	 * @param argumentos - Argumentos a serem colocados na formatação da mensagem.
	 * @return - Mensagem formatada.
	 */
	public final String formatarMensagem(String chave, Object... argumentos) {
		String padrao = getMensagem(chave);
		
		// A missing key comes back unchanged and unformatted, so its arguments are dropped. A
		// message whose text equals its key is treated the same way.
		if (padrao.equals(chave)) {
			return padrao;
		} else {
			// MessageFormat treats single quotes as quoting, so a stored message needs '' to print
			// one. For example, "Erro {0}" with "x" gives "Erro x".
			synchronized (formatador) {
				formatador.applyPattern(padrao);
				
				return formatador.format(argumentos);
			}
		}
	}

	/**
	 * 
	 * Método responsável por retornar o bundle de mensagens carregado.
	 *
	 * @return - Bundle de mensagens.
	 */
	private ResourceBundle getBundle() {
		return bundle;
	}
}
