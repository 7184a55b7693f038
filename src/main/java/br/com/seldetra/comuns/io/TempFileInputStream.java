/*
 * Reads a given file through a FileInputStream and deletes that file when the stream is closed.
 * The file is also marked for deletion at JVM exit, as a fallback. Errors while marking or
 * deleting the file are logged as warnings and not thrown.
 */
package br.com.seldetra.comuns.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FilterInputStream de arquivo que são automaticamente deletados ao se fechar o stream.
 */
public class TempFileInputStream extends FilterInputStream {
	
	private static final Logger LOG = LoggerFactory.getLogger(TempFileInputStream.class);
	
	private File file;
	
	private TempFileInputStream(InputStream in) {
		super(in);
	}
	
	public TempFileInputStream(File file) throws FileNotFoundException {
		super(new FileInputStream(file));
		this.file = file;
		try {
			// This is registered at construction, so the file is still removed at JVM exit if
			// close is never called.
			this.file.deleteOnExit();
		} catch (Exception e) {
			LOG.warn("Erro ao marcar arquivo temporário para deleção: sem permissão. Exceção: " + e.getMessage(), e);
		}
	}

	private void deleteFileOnClose() {
		try {
			if (file != null) {
				try {
					file.delete();
				} catch (Exception e) {
					LOG.warn("Erro ao apagar o arquivo.", e);
				}
			}
		} catch (Exception e) {
			LOG.warn("Erro ao fechar o stream de dados.", e);
		}
	}
	
	private void deleteFile() {
		try {
			file.delete();
		} catch (Exception e) {
			LOG.warn("Erro ao apagar o arquivo.", e);
		}
	}

	/**
	 * Fecha o FilterInputStream.  Quando fechado, fecha a stream de entrada, e deleta o arquivo.
	 */
	@Override
	public void close() throws IOException {
		// The underlying stream is closed first, so the file handle is released before the delete
		// runs.
		super.close();
		this.deleteFileOnClose();
	}
}
