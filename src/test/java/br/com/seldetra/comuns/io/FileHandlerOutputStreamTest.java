package br.com.seldetra.comuns.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class FileHandlerOutputStreamTest {

	@Test
	public void dadosEmArquivoSaoRelidosDesdeOInicioESobrevivemAoFechamentoAteOStreamTemporarioSerFechado() throws Exception {
		byte[] dados = "conteudo maior que o limiar".getBytes();
		FileHandlerOutputStream saida = new FileHandlerOutputStream(0, "bry-teste-", ".tmp");
		saida.write(dados);

		assertFalse(saida.isInMemory());
		assertArrayEquals(dados, IOUtils.toByteArray(saida.getInputStream()));
		assertArrayEquals(dados, IOUtils.toByteArray(saida.getInputStream()));

		File arquivo = saida.getFile();
		InputStream temporario = saida.getTempInputStream();
		saida.closeQuietly();
		assertArrayEquals(dados, IOUtils.toByteArray(temporario));
		temporario.close();
		assertFalse(arquivo.exists());
	}

	@Test
	public void pedirOArquivoDeDadosEmMemoriaPassaAFonteParaOArquivo() throws Exception {
		FileHandlerOutputStream saida = new FileHandlerOutputStream("bry-teste-");
		saida.write("abc".getBytes());
		saida.close();
		assertTrue(saida.isInMemory());

		File arquivo = saida.getFile();
		try (RandomAccessFile acesso = new RandomAccessFile(arquivo, "rw")) {
			acesso.seek(1);
			acesso.write('X');
		}

		assertFalse(saida.isInMemory());
		assertArrayEquals("aXc".getBytes(), IOUtils.toByteArray(saida.getInputStream()));
		saida.closeQuietly();
		assertFalse(saida.getFile().exists());
	}
}
