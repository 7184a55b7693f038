package br.com.torlavia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Propriedades de configuração do servidor local, lidas de um arquivo .properties.
 */
public class LSGPropriedades {

	private final Properties propriedades = new Properties();

	public LSGPropriedades() {
	}

	/**
	 * Carrega as propriedades do arquivo informado; um arquivo inexistente deixa a lista vazia.
	 */
	public LSGPropriedades(String arquivo) throws IOException {
		File file = new File(arquivo);
		if (file.isFile()) {
			try (InputStream is = new FileInputStream(file)) {
				propriedades.load(is);
			}
		}
	}

	/**
	 * Retorna o valor da propriedade, ou "" quando ela não existe.
	 */
	public String getPropriedade(String chave) {
		return propriedades.getProperty(chave, "").trim();
	}
}
