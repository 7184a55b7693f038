/*
 * Exercises the Windows repository that RepositorioLocator returns while os.name is temporarily
 * set to a Windows value. The tests cover listing, reading and signing with an existing key,
 * importing a key through the repository's KeyStore, importing a PKCS#12 with a chain supplied
 * apart, and choosing the provider by name. Each test first points the stubs.mscapi.Windows-*
 * system properties at PKCS#12 files under a temporary folder. It then swaps os.name and puts the
 * saved value back in a finally block, so later code in the JVM sees the real name.
 */
package br.com.seldetra.x509.repositorios.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.interfaces.IRepositorio;
import br.com.seldetra.x509.repositorios.windows.RepositorioWindows;

/**
 * Repositório do Windows (WINDOWS pelo RepositorioLocator) pelo provider JNI bry-jce-msks, cuja biblioteca nativa
 * BRy-JCE-MSKS-JNI-win64 é o substituto de stubs/nativas (no java.library.path) sobre o arquivo PKCS#12 de
 * stubs.mscapi.Windows-MY. O provider e o carregador de bibliotecas escolhem o sistema uma vez por JVM, pelo os.name:
 * por isso esta classe fica à parte do RepositorioLocatorTest (o Mozilla carrega as bibliotecas do Linux).
 */
public class RepositorioLocatorWindowsTest {

	/**
	 * A fresh folder for each test method keeps each test's PKCS#12 files apart from the others'.
	 */
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void listaAssinaEVerificaPeloRepositorioWindows() throws Exception {
		PkiTeste pki = new PkiTeste();
		PkiTeste.Entidade pessoa = pki.emitirPessoa("Fulano de Tal", "12345678909", "fulano@teste.br");
		// The MY store holds the person's key under alias fulano with an empty password. The
		// properties are set before carregaRepositorio so they are in place when the repository
		// loads.
		System.setProperty("stubs.mscapi.Windows-MY", PkiTeste.gravarPkcs12(pasta.newFile("my.p12"), "fulano", pessoa, "").getPath());
		// CA, ADDRESSBOOK and ROOT point at files the test never writes, so only MY has content.
		for (String repositorio : new String[] { "CA", "ADDRESSBOOK", "ROOT" }) {
			System.setProperty("stubs.mscapi.Windows-" + repositorio, new File(pasta.getRoot(), repositorio + ".p12").getPath());
		}
		byte[] dados = { 7, 8, 9 };

		String sistema = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		try {
			IRepositorio windows = RepositorioLocator.carregaRepositorio(TipoRepositorio.WINDOWS);
			// The list must equal [fulano] exactly, so any extra alias coming from the other
			// stores fails the test.
			assertEquals(Arrays.asList("fulano"), windows.getTodosAlias());
			assertArrayEquals(pessoa.certificado.getEncoded(), windows.getCertificado("fulano").getX509Certificate().getEncoded());
			assertEquals(2, windows.getCadeiaCertificacao("fulano").size());

			// The Signature is built on the provider returned for the alias, the same one whose
			// private key is passed to initSign.
			Signature assinatura = Signature.getInstance("SHA256withRSA", windows.getProvider("fulano"));
			assinatura.initSign(windows.getChavePrivada("fulano", null));
			assinatura.update(dados);
			byte[] assinado = assinatura.sign();
			// Confirms that the signing ran inside bry-jce-msks and not in some other registered
			// provider.
			assertEquals("bry-jce-msks", assinatura.getProvider().getName());

			// Verification uses the default JCA providers and the original certificate, so the
			// signature must be a standard SHA256withRSA value and not one that only the native
			// provider accepts.
			Signature verificacao = Signature.getInstance("SHA256withRSA");
			verificacao.initVerify(pessoa.certificado);
			verificacao.update(dados);
			assertTrue(verificacao.verify(assinado));
			// Verifying with the repository's provider over {7, 8, 0} instead of {7, 8, 9} must
			// return false, so that provider really checks the data.
			Signature verificacaoWindows = Signature.getInstance("SHA256withRSA", windows.getProvider("fulano"));
			verificacaoWindows.initVerify(pessoa.certificado.getPublicKey());
			verificacaoWindows.update(new byte[] { 7, 8, 0 });
			assertEquals(false, verificacaoWindows.verify(assinado));
		} finally {
			System.setProperty("os.name", sistema);
		}
	}

	@Test
	public void importaChaveECadeiaPeloKeyStoreDoRepositorioWindows() throws Exception {
		PkiTeste pki = new PkiTeste();
		PkiTeste.Entidade pessoa;
		// Keeps issuing keys until componenteCurto accepts one; the loop ends only by chance, so a
		// run may go through several key generations.
		do {
			// uma chave em que algum componente tem zeros à esquerda (cerca de uma em quarenta)
			pessoa = pki.emitirPessoa("Fulano de Tal", "12345678909", "fulano@teste.br");
		} while (!componenteCurto((RSAPrivateCrtKey) pessoa.getChavePrivada()));
		// MY points at a file that does not exist yet, so the store has no prior entries from this
		// test.
		System.setProperty("stubs.mscapi.Windows-MY", new File(pasta.getRoot(), "importado.p12").getPath());
		byte[] dados = { 7, 8, 9 };

		String sistema = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		try {
			IRepositorio windows = RepositorioLocator.carregaRepositorio(TipoRepositorio.WINDOWS);
			// a cadeia num Certificate[], como a de KeyStore.getCertificateChain
			windows.getKeyStore().setKeyEntry(null, pessoa.getChavePrivada(), null, new Certificate[] { pessoa.certificado });
			// The key was stored with a null alias, so the test reads the alias the store assigned
			// and takes the first entry as the imported one.
			String alias = windows.getTodosAlias().get(0);

			Signature assinatura = Signature.getInstance("SHA256withRSA", windows.getProvider(alias));
			assinatura.initSign(windows.getChavePrivada(alias, null));
			assinatura.update(dados);
			Signature verificacao = Signature.getInstance("SHA256withRSA");
			verificacao.initVerify(pessoa.certificado);
			verificacao.update(dados);
			assertTrue(verificacao.verify(assinatura.sign()));
		} finally {
			System.setProperty("os.name", sistema);
		}
	}

	@Test
	public void adicionaChaveComACadeiaInformada() throws Exception {
		PkiTeste pki = new PkiTeste();
		PkiTeste.Entidade pessoa = pki.emitirPessoa("Fulano de Tal", "12345678909", "fulano@teste.br");
		System.setProperty("stubs.mscapi.Windows-MY", new File(pasta.getRoot(), "cadeia.p12").getPath());
		for (String repositorio : new String[] { "CA", "ADDRESSBOOK", "ROOT" }) {
			System.setProperty("stubs.mscapi.Windows-" + repositorio, new File(pasta.getRoot(), repositorio + ".p12").getPath());
		}
		// o arquivo guarda a chave só com o próprio certificado; a cadeia vem à parte
		KeyStore arquivo = KeyStore.getInstance("PKCS12");
		arquivo.load(null, null);
		arquivo.setKeyEntry("fulano", pessoa.getChavePrivada(), PkiTeste.SENHA.toCharArray(), new Certificate[] { pessoa.certificado });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		// The PKCS#12 is serialized to memory, and these bytes are fed to adicionarComCadeia as a
		// stream.
		arquivo.store(p12, PkiTeste.SENHA.toCharArray());

		String sistema = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		try {
			IRepositorio windows = RepositorioLocator.carregaRepositorio(TipoRepositorio.WINDOWS);
			// The chain is passed separately from the PKCS#12, as end entity, intermediate and
			// root, in that order.
			windows.adicionarComCadeia(TipoRepositorioArquivo.PKCS12, new ByteArrayInputStream(p12.toByteArray()), "fulano",
					PkiTeste.SENHA, new X509Certificado[] { new X509Certificado(pessoa.certificado), new X509Certificado(pki.ac.certificado),
							new X509Certificado(pki.raiz.certificado) });
			String alias = windows.getTodosAlias().get(0);
			// The stored chain for the alias must hold two certificates even though three were
			// supplied.
			assertEquals(2, windows.getCadeiaCertificacao(alias).size());
		} finally {
			System.setProperty("os.name", sistema);
		}
	}

	/** Depois do repositório padrão (bry-jce-msks), o pedido pelo nome SunMSCAPI dá o repositório do SunMSCAPI. */
	@Test
	public void repositorioPedidoPeloProviderDepoisDoPadrao() throws Exception {
		PkiTeste pki = new PkiTeste();
		PkiTeste.Entidade pessoa = pki.emitirPessoa("Fulano de Tal", "12345678909", "fulano@teste.br");
		System.setProperty("stubs.mscapi.Windows-MY", PkiTeste.gravarPkcs12(pasta.newFile("padrao.p12"), "fulano", pessoa, "").getPath());
		for (String repositorio : new String[] { "CA", "ADDRESSBOOK", "ROOT" }) {
			System.setProperty("stubs.mscapi.Windows-" + repositorio, new File(pasta.getRoot(), repositorio + ".p12").getPath());
		}
		// The SunMSCAPI class is registered only when no provider of that name is present, so the
		// named request below can resolve.
		if (Security.getProvider("SunMSCAPI") == null) {
			Security.addProvider(new stubs.mscapi.SunMSCAPI());
		}

		String sistema = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		try {
			assertEquals("bry-jce-msks", RepositorioWindows.getInstance().getProvider().getName());
			assertEquals("SunMSCAPI", RepositorioWindows.getInstance("SunMSCAPI").getProvider().getName());
		} finally {
			System.setProperty("os.name", sistema);
		}
	}

	/**
	 * Tells whether a CRT key has a component noticeably shorter than its nominal size. tamanho is
	 * the modulus length in bytes, and BigInteger.toByteArray adds a sign byte when the top bit is
	 * set. For a 2048-bit modulus tamanho is 256, so dP, dQ or qInv count as short below 128 bytes
	 * (bitLength at most 1015). The private exponent counts as short below 256 bytes (bitLength at
	 * most 2039).
	 */
	private static boolean componenteCurto(RSAPrivateCrtKey chave) {
		int tamanho = (chave.getModulus().bitLength() + 7) / 8;
		for (BigInteger componente : new BigInteger[] { chave.getPrimeExponentP(), chave.getPrimeExponentQ(), chave.getCrtCoefficient() }) {
			if (componente.toByteArray().length < tamanho / 2) {
				return true;
			}
		}
		// This line is reached only when no CRT component is short; the private exponent is
		// measured against the full modulus length.
		return chave.getPrivateExponent().toByteArray().length < tamanho;
	}
}
