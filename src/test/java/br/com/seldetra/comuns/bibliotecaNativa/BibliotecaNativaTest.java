/*
 * Checks BibliotecaNativa against the real java.library.path. A copy of the system zlib put in a
 * new temp directory must load. A directory whose path is a prefix of an existing entry must still
 * be appended. An unknown library must throw RuntimeException. The test that changes the path
 * restores the property in finally.
 */
package br.com.seldetra.comuns.bibliotecaNativa;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.Test;

public class BibliotecaNativaTest {

	/** A zlib do sistema, na primeira pasta do java.library.path que a tem (a pasta multiarch da máquina). */
	private static final File ZLIB = Arrays.stream(System.getProperty("java.library.path").split(File.pathSeparator))
			.map(pasta -> new File(pasta, "libz.so.1")).filter(File::isFile).findFirst().orElse(new File("libz.so.1"));

	@Test
	public void carregaBibliotecaDeDiretorioAdicionadoDepoisDaPartidaDaVM() throws Exception {
		// ZLIB falls back to a bare relative file when no path entry holds libz.so.1; if that file
		// is absent too, this skips the test rather than failing it.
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
	public void diretorioPrefixoDeOutroDoLibraryPathEAdicionado() throws Exception {
		String original = System.getProperty("java.library.path");
		String diretorio = new File(System.getProperty("java.io.tmpdir"), "nativas-prefixo").getAbsolutePath();
		// The extra entry is diretorio plus "-1.0", so the path already contains diretorio as a
		// text prefix; the assertion splits the path to demand it as a whole entry.
		System.setProperty("java.library.path", original + File.pathSeparator + diretorio + "-1.0");
		try {
			BibliotecaNativa.adicionarDirAoLibraryPath(diretorio);
			assertTrue(Arrays.asList(System.getProperty("java.library.path").split(File.pathSeparator)).contains(diretorio));
		} finally {
			System.setProperty("java.library.path", original);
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
