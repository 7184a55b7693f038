/*
 * Loads system key stores through RepositorioLocator and RepositorioWindows, then checks alias,
 * certificate, chain and private key for one person issued by the test PKI. For Mozilla it builds
 * a real NSS database with certutil and pk12util and points user.home at a fake home that holds
 * it. For the keychain and Windows stores, stub providers read PKCS#12 files named by system
 * properties. user.home and os.name are changed only inside try blocks whose finally puts the old
 * value back.
 */
package br.com.seldetra.x509.repositorios.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.security.Signature;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.windows.RepositorioWindows;

/**
 * Repositórios do sistema pelo RepositorioLocator: Mozilla (JSS e SunPKCS11-NSS) sobre um perfil do Firefox feito com
 * certutil/pk12util (libnss3-tools) e achado como o código acha o perfil padrão (~/.mozilla/firefox/*.default).
 * MOZILLA carrega as bibliotecas nativas do NSS/JSS pelo java.library.path (libjss4: stubs/nativas/linux-x86-64).
 */
public class RepositorioLocatorTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void abreRepositorioMozillaPelasDuasVias() throws Exception {
		PkiTeste pki = new PkiTeste();
		PkiTeste.Entidade pessoa = pki.emitirPessoa("Fulano de Tal", "12345678909", "fulano@teste.br");
		File home = pasta.newFolder("home");
		// The profile sits under the fake home, so the locator reads it once user.home is
		// redirected below.
		File perfil = new File(home, ".mozilla/firefox/teste.default-release");
		perfil.mkdirs();
		File p12 = PkiTeste.gravarPkcs12(new File(pasta.getRoot(), "fulano.p12"), "fulano", pessoa, PkiTeste.SENHA);
		// certutil -N with --empty-password creates an NSS database in sql: format with no
		// password. This is why the private key is later requested with an empty string.
		executar("certutil", "-N", "-d", "sql:" + perfil, "--empty-password");
		// pk12util imports the PKCS#12 file into that database. -W gives the file's password and
		// -K the database's, which is empty.
		executar("pk12util", "-i", p12.getPath(), "-d", "sql:" + perfil, "-W", PkiTeste.SENHA, "-K", "");

		String homeOriginal = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			// Primeiro o SunPKCS11-NSS, depois o JSS, no mesmo processo (o NSS só é iniciado uma vez)
			for (TipoRepositorio tipo : new TipoRepositorio[] { TipoRepositorio.MOZILLA_NATIVO, TipoRepositorio.MOZILLA }) {
				IRepositorio repositorio = RepositorioLocator.carregaRepositorio(tipo, "");
				assertEquals(tipo.toString(), Arrays.asList("fulano"), repositorio.getTodosAlias());
				assertArrayEquals(pessoa.certificado.getEncoded(), repositorio.getCertificado("fulano").getX509Certificate().getEncoded());
				assertEquals(2, repositorio.getCadeiaCertificacao("fulano").size());

				// Signing goes through the provider the repository reports for the alias.
				// Verification uses the default providers and the certificate as issued.
				Signature assinatura = Signature.getInstance("SHA256withRSA", repositorio.getProvider("fulano"));
				assinatura.initSign(repositorio.getChavePrivada("fulano", ""));
				assinatura.update(new byte[] { 4, 5, 6 });
				Signature verificacao = Signature.getInstance("SHA256withRSA");
				verificacao.initVerify(pessoa.certificado);
				verificacao.update(new byte[] { 4, 5, 6 });
				assertTrue(tipo.toString(), verificacao.verify(assinatura.sign()));
			}
		} finally {
			System.setProperty("user.home", homeOriginal);
		}
	}

	/**
	 * Keychain (APPLE pelo RepositorioLocator) e repositório do Windows pelo SunMSCAPI sobre os substitutos de stubs/keychain e
	 * stubs/mscapi (arquivos PKCS#12); o código do Windows só roda com os.name de Windows.
	 */
	@Test
	public void abreKeychainERepositorioWindowsSunMSCAPI() throws Exception {
		PkiTeste pki = new PkiTeste();
		PkiTeste.Entidade pessoa = pki.emitirPessoa("Fulano de Tal", "12345678909", "fulano@teste.br");
		// Each stub provider reads the PKCS#12 file named by its system property, and these files
		// are written with an empty password.
		System.setProperty("stubs.keychain.KeychainStore",
				PkiTeste.gravarPkcs12(pasta.newFile("keychain.p12"), "fulano", pessoa, "").getPath());
		System.setProperty("stubs.mscapi.Windows-MY", PkiTeste.gravarPkcs12(pasta.newFile("my.p12"), "fulano", pessoa, "").getPath());
		System.setProperty("stubs.mscapi.Windows-ROOT", new File(pasta.getRoot(), "root.p12").getPath());
		// A provider is added only when none with that name is registered, so repeated runs in one
		// JVM keep a single instance.
		if (Security.getProvider("Apple") == null) {
			Security.addProvider(new stubs.keychain.Apple());
		}
		if (Security.getProvider("SunMSCAPI") == null) {
			Security.addProvider(new stubs.mscapi.SunMSCAPI());
		}

		IRepositorio keychain = RepositorioLocator.carregaRepositorio(TipoRepositorio.APPLE);
		assertEquals(Arrays.asList("fulano"), keychain.getTodosAlias());
		assertArrayEquals(pessoa.certificado.getEncoded(), keychain.getCertificado("fulano").getX509Certificate().getEncoded());
		assertEquals(pessoa.getChavePrivada(), keychain.getChavePrivada("fulano", null));

		String sistema = System.getProperty("os.name");
		// Changed just before getInstance and restored in finally, so later code in the same JVM
		// sees the real system name.
		System.setProperty("os.name", "Windows 10");
		try {
			IRepositorio windows = RepositorioWindows.getInstance("SunMSCAPI");
			assertEquals(Arrays.asList("fulano"), windows.getTodosAlias());
			assertArrayEquals(pessoa.certificado.getEncoded(), windows.getCertificado("fulano").getX509Certificate().getEncoded());
			assertEquals(pessoa.getChavePrivada(), windows.getChavePrivada("fulano", null));
			assertEquals(2, windows.getCadeiaCertificacao("fulano").size());
		} finally {
			System.setProperty("os.name", sistema);
		}
	}

	private static void executar(String... comando) throws Exception {
		// Standard error is merged into standard output and read to the end before waitFor, so a
		// tool writing a lot cannot block on a full pipe. The output becomes the failure message
		// when the exit code is not zero.
		Process processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
		String saida = new String(processo.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(saida, 0, processo.waitFor());
	}
}
