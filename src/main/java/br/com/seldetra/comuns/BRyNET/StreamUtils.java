package br.com.seldetra.comuns.BRyNET;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Classe utilitária para manipulação de streams.
 */
public final class StreamUtils {
	/*
	 * Constante com o tamanho do buffer utilizado na leiutura e escrita de dados.
	 */
	private static final int BUFFER_SIZE = 4096;

	/*
	 * Construtor privado.
	 */
	private StreamUtils() {
		// Private, and the class is final, so StreamUtils cannot be instantiated or extended.
		super();
	}

	/**
	 * Método utilitário para extrair todos os bytes de streams.
	 * 
	 * @param is
	 *            Stream a ser lido.
	 * @return Array de bytes a partir data stream.
	 * @throws IOException
	 *             Em caso de não conseguir ler da stream fornecida.
	 */
	private static byte[] readAllBytes(InputStream is) throws IOException {
		/* Verificação de parâmetros. */
		if (is == null)
			return new byte[0];
		// available() only sizes the initial buffer. The loop reads one byte at a time until
		// read() returns -1, and the stream is left open.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(is.available());
		int c = is.read();
		while (c >= 0) {
			baos.write(c);
			c = is.read();
		}
		baos.flush();
		return baos.toByteArray();
	}

	/**
	 * Método utilitário para gravar dados binários em arquivo.
	 * 
	 * @param f
	 *            Arquivo em que os dados serão gravados.
	 * @param data
	 *            Dados a serem gravados.
	 * @return FileOutputStream aberto.
	 * @throws IOException
	 *             Em caso de não ser possível abrir o arquivo fornecido.
	 */
	private static FileOutputStream writeFile(File f, byte[] data) throws IOException {
		/* Verificação de parâmetros. */
		if (f == null || !f.canWrite())
			return null;
		// canWrite() is false for a file that does not exist yet, so only existing writable files
		// reach here, and opening truncates them.
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(data);
		fos.flush();
		// The stream is returned open, and the caller must close it.
		return fos;
	}

	/**
	 * Método utilitário para gravar dados binários em arquivo.
	 * 
	 * @param fileName
	 *            Nome do arquivo em que os dados serão gravados.
	 * @param data
	 *            Dados a serem gravados.
	 * @return FileOutputStream aberto.
	 * @throws IOException
	 *             Em caso de não ser possível abrir o arquivo fornecido.
	 */
	public static FileOutputStream writeFileNamed(String fileName, byte[] data) throws IOException {
		/* Verificação de parâmetros. */
		if (fileName == null || fileName.isEmpty())
			return null;
		// Opening creates or truncates the file before anything is written. A null data array then
		// fails in write.
		FileOutputStream fos = new FileOutputStream(fileName);
		fos.write(data);
		fos.flush();
		return fos;
	}

	@SuppressWarnings("unused")
	private static int copyStreamCountInt(InputStream input, OutputStream output) throws IOException {
		// Returns -1 instead of a wrapped negative value when more than Integer.MAX_VALUE bytes
		// were copied.
		final long byteCount = copyStream(input, output);
		if (byteCount > Integer.MAX_VALUE)
			return -1;
		return (int) byteCount;
	}

	/**
	 * Método utilitário que lê dados de uma entrada e os grava em uma saída.
	 */
	public static long copyStream(final InputStream input, final OutputStream output) throws IOException {
		final byte[] buffer = new byte[BUFFER_SIZE];
		long count = 0;

		int n;
		// Neither stream is closed. The return value is the total number of bytes written.
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * Método utilitário para fechamento de streams de entrada.
	 * 
	 * @param in
	 *            Stream (entrada) a ser fechado.
	 */
	public static void closeInputQuietly(final InputStream in) {
		// Only IOException is swallowed. Runtime exceptions from close still propagate.
		try {
			if (in != null)
				in.close();
		} catch (IOException ex) {
		}
	}

	/**
	 * Método utilitário para fechamento de streams de saída.
	 * 
	 * @param out
	 *            Stream (saída) a ser fechado.
	 */
	public static void closeOutputQuietly(final OutputStream out) {
		// Same rule as closeInputQuietly: only IOException is ignored.
		try {
			if (out != null)
				out.close();
		} catch (IOException ex) {
		}
	} /* fim closeOutputQuietly */

}
