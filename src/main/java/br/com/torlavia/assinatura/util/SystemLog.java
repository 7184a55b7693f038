/*
 * Sends assinatura messages to one java.util.logging logger; log without a level uses INFO and
 * logWarning uses WARNING, both through the two-argument log.
 */
package br.com.torlavia.assinatura.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log da assinatura digital.
 */
public class SystemLog {

	private static final Logger LOGGER = Logger.getLogger("br.com.torlavia.assinatura");

	public static void log(String mensagem) {
		log(mensagem, Level.INFO);
	}

	public static void log(String mensagem, Level nivel) {
		LOGGER.log(nivel, mensagem);
	}

	public static void logWarning(String mensagem) {
		log(mensagem, Level.WARNING);
	}
}
