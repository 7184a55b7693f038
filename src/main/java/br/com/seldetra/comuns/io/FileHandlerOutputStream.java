package br.com.seldetra.comuns.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.output.DeferredFileOutputStream;

/**
 * OutputStream que mantém os dados em memória até um limiar e, passado ele, os grava num arquivo
 * temporário (no diretório de {@link UteisIO#getDiretorioTemporario()}). Pedir o arquivo
 * ({@link #getFile()}) de dados ainda em memória passa-os para um arquivo, que a partir daí é a
 * fonte dos dados.
 */
public class FileHandlerOutputStream extends DeferredFileOutputStream {

	/** Limiar padrão (em bytes) a partir do qual os dados vão para arquivo. */
	public static final int LIMIAR_PADRAO = 1024 * 1024;

	private static final String PREFIXO_PADRAO = "bry-";
	private static final String SUFIXO_PADRAO = ".tmp";

	/** Indica que o arquivo temporário foi entregue a um {@link TempFileInputStream}, que o apaga. */
	private boolean arquivoEntregue = false;

	private final String prefixo;
	private final String sufixo;
	private boolean fechado = false;
	private boolean emArquivo = false;
	private boolean descartado = false;
	private File arquivoDescartado;

	public FileHandlerOutputStream() {
		this(LIMIAR_PADRAO, PREFIXO_PADRAO, SUFIXO_PADRAO);
	}

	public FileHandlerOutputStream(String prefixo) {
		this(LIMIAR_PADRAO, prefixo, SUFIXO_PADRAO);
	}

	public FileHandlerOutputStream(int limiar, String prefixo, String sufixo) {
		super(limiar, prefixo != null ? prefixo : PREFIXO_PADRAO, sufixo, new File(UteisIO.getDiretorioTemporario()));
		this.prefixo = prefixo != null ? prefixo : PREFIXO_PADRAO;
		this.sufixo = sufixo;
	}

	@Override
	public void close() throws IOException {
		super.close();
		fechado = true;
	}

	@Override
	public boolean isInMemory() {
		return super.isInMemory() && !emArquivo;
	}

	@Override
	protected void thresholdReached() throws IOException {
		if (!emArquivo) {
			super.thresholdReached();
		}
	}

	/**
	 * Retorna o arquivo com os dados; se ainda estavam em memória, eles são gravados num arquivo
	 * temporário agora. Depois de {@link #closeQuietly()}, dados que nunca foram para arquivo dão
	 * um caminho inexistente.
	 */
	@Override
	public File getFile() {
		if (super.getFile() == null && !descartado) {
			try {
				super.thresholdReached();
				emArquivo = true;
				if (fechado) {
					getStream().close();
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		if (super.getFile() == null) {
			if (arquivoDescartado == null) {
				arquivoDescartado = new File(UteisIO.getDiretorioTemporario(), prefixo + System.nanoTime() + "-descartado" + sufixo);
			}
			return arquivoDescartado;
		}
		return super.getFile();
	}

	/**
	 * Retorna um novo stream com os dados escritos até aqui, a partir do início, a cada chamada.
	 * Uma falha de leitura do arquivo sai como {@link UncheckedIOException}.
	 */
	public InputStream getInputStream() {
		try {
			flush();
			if (isInMemory()) {
				return new ByteArrayInputStream(getData());
			}
			return new FileInputStream(getFile());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Fecha a escrita e retorna um stream com os dados. Quando os dados estão em arquivo, o stream
	 * passa a ser o dono do arquivo e o apaga ao ser fechado.
	 */
	public InputStream getTempInputStream() {
		try {
			close();
			if (isInMemory()) {
				return new ByteArrayInputStream(getData());
			}
			arquivoEntregue = true;
			return new TempFileInputStream(getFile());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Fecha o stream sem lançar exceções e apaga o arquivo temporário, se houver.
	 */
	public void closeQuietly() {
		try {
			close();
		} catch (IOException e) {
			// ignorado
		}
		descartado = true;
		File arquivo = super.getFile();
		if (arquivo != null && !arquivoEntregue && arquivo.exists() && !arquivo.delete()) {
			arquivo.deleteOnExit();
		}
	}
}
