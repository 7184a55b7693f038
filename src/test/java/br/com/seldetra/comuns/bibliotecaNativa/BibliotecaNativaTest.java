package br.com.seldetra.comuns.bibliotecaNativa;

import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

public class BibliotecaNativaTest {

	private static final File ZLIB = new File("/usr/lib/x86_64-linux-gnu/libz.so.1");

	@Test
	public void carregaBibliotecaDeDiretorioAdicionadoDepoisDaPartidaDaVM() throws Exception {
		assumeTrue(ZLIB.isFile());
		File diretorio = Files.createTempDirectory("nativas-teste").toFile();
		File biblioteca = new File(diretorio, "libzteste.so");
		Files.copy(ZLIB.toPath(), biblioteca.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try {
			BibliotecaNativa.carregarBibliotecas("teste", "1.0", diretorio.getAbsolutePath(), "libzteste");
		} finally {
			biblioteca.deleteOnExit();
			diretorio.deleteOnExit();
		}
	}

	@Test
	public void bibliotecaInexistenteNaoECarregada() {
		try {
			BibliotecaNativa.carregarBibliotecas("teste", "1.0", null, "libnaoexisteteste");
			fail("biblioteca inexistente carregada");
		} catch (RuntimeException e) {
			// esperado
		}
	}
}
