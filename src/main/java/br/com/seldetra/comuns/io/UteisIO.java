package br.com.seldetra.comuns.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Utilitários de entrada e saída: diretório e arquivos temporários e cópia de dados para um
 * {@link FileHandlerOutputStream}.
 */
public final class UteisIO {

	private UteisIO() {
	}

	/**
	 * @return diretório temporário do sistema, terminado pelo separador de diretórios.
	 */
	public static String getDiretorioTemporario() {
		String diretorio = System.getProperty("java.io.tmpdir");
		if (!diretorio.endsWith(File.separator)) {
			diretorio = diretorio + File.separator;
		}
		return diretorio;
	}

	/**
	 * Cria um arquivo temporário vazio no diretório temporário.
	 */
	public static File getArquivoTemporario(String prefixo, String sufixo) throws IOException {
		return File.createTempFile(prefixo, sufixo, new File(getDiretorioTemporario()));
	}

	/**
	 * Copia todo o stream (que não é fechado) para um novo {@link FileHandlerOutputStream}.
	 * @return o handler com os dados, ou nulo se o stream for nulo.
	 */
	public static FileHandlerOutputStream getFileHandlerOutputStream(InputStream dados) throws IOException {
		return getFileHandlerOutputStream("bry-", dados);
	}

	public static FileHandlerOutputStream getFileHandlerOutputStream(String prefixo, InputStream dados) throws IOException {
		if (dados == null) {
			return null;
		}
		FileHandlerOutputStream saida = new FileHandlerOutputStream(prefixo);
		try {
			IOUtils.copyLarge(dados, saida);
		} finally {
			saida.close();
		}
		return saida;
	}

	public static FileHandlerOutputStream getFileHandlerOutputStream(byte[] dados) throws IOException {
		if (dados == null) {
			return null;
		}
		FileHandlerOutputStream saida = new FileHandlerOutputStream();
		saida.write(dados);
		saida.close();
		return saida;
	}
}
