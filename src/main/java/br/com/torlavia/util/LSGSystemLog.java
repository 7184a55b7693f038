/*
 * Sends local server messages to one java.util.logging logger at whatever level the caller passes.
 */
package br.com.torlavia.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log do servidor local.
 */
public class LSGSystemLog {

	private static final Logger LOGGER = Logger.getLogger("br.com.torlavia");

	public static void log(String mensagem, Level nivel) {
		LOGGER.log(nivel, mensagem);
	}
}
