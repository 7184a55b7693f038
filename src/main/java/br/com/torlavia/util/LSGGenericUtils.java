package br.com.torlavia.util;

import java.io.File;

/**
 * Utilitários gerais do servidor local.
 */
public class LSGGenericUtils {

	/**
	 * Retorna o subdiretório do diretório temporário do sistema, criando-o se preciso.
	 */
	public static File getTempDir(String subdiretorio) {
		File dir = new File(System.getProperty("java.io.tmpdir"), subdiretorio);
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static String getSeparador() {
		return File.separator;
	}
}
