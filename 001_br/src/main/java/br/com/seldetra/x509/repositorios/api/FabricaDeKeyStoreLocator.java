/*
 * Finds the key store locator for the running platform. A static initializer reads the
 * br.com.seldetra.debug system property once and decides whether failures are logged.
 * getKeyStoreLocator rejects a Java 1.4 runtime, then loads the Windows implementation by
 * reflection, and throws a separate exception on any other operating system.
 */
package br.com.seldetra.x509.repositorios.api;

import br.com.seldetra.x509.repositorios.excecoes.ExcecaoInstanciandoRepositorio;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoSistemaOperacionalNaoSuportado;
import br.com.seldetra.x509.util.Mensagens;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FabricaDeKeyStoreLocator {

	private static Logger logger = LoggerFactory.getLogger(FabricaDeKeyStoreLocator.class);
	protected static final String DEBUG = System
			.getProperty("br.com.seldetra.debug");
	protected static boolean depurar = false;

	static {
		if (DEBUG != null) {
			// Debugging is on when the property contains "x509" or "all" anywhere in it, so
			// "net,x509" enables it and "net" does not.
			depurar = DEBUG.indexOf("x509") != -1;
			if (!depurar)
				depurar = DEBUG.indexOf("all") != -1;
		}
	}

	public static KeyStoreLocator getKeyStoreLocator()
			throws ExcecaoSistemaOperacionalNaoSuportado,
			ExcecaoInstanciandoRepositorio {
		KeyStoreLocator keyStoreLocator = null;
		String erro;

		// The version check comes before the operating system check, so a 1.4 runtime on Windows
		// gets the version error.
		if (System.getProperty("java.version").startsWith("1.4")) {
			erro = "excecao.x509.repositorio.versao";
			if (depurar)
				logger.error(Mensagens.getInstance().getString(
						"excecao.x509.repositorio.versao"));
			throw new ExcecaoInstanciandoRepositorio(erro);
		}

		if (System.getProperty("os.name").contains("Windows")) {
			try {
				// The class is loaded by name and resolved only at run time on Windows, and any
				// load or construction failure leaves keyStoreLocator null.
				Class<?> classeKeyStore = Class
						.forName("br.com.seldetra.x509.repositorios.windows.MicrosoftApiKeyStore");
				keyStoreLocator = (KeyStoreLocator) classeKeyStore
						.newInstance();
			} catch (ClassNotFoundException e) {
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			}

			// A load or instantiation failure is logged when debugging and raised as an instantiation exception.
			if (keyStoreLocator == null) {
				if (depurar)
					logger.debug("[DEBUG] Erro ao carregar o MicrosoftApiKeyStore!");
				throw new ExcecaoInstanciandoRepositorio();
			}
		} else {
			throw new ExcecaoSistemaOperacionalNaoSuportado();
		}

		return keyStoreLocator;
	}
}
