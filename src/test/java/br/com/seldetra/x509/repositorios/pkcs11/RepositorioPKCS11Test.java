/*
 * Creates one SoftHSM2 token for the whole class with softhsm2-util and logs in to it through a
 * SunPKCS11 provider bound to its slot. It then checks that RepositorioPKCS11 finds the token,
 * imports a PKCS#12 into it and signs with the imported key. The token label is kept in a static
 * field so the after-class step deletes that same token.
 */
package br.com.seldetra.x509.repositorios.pkcs11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.x509.repositorios.api.TipoRepositorioArquivo;

/**
 * Dispositivo PKCS#11 pela lista de drivers conf/linux.conf, sobre um token do SoftHSM2 (Debian softhsm2). Com a variável
 * SOFTHSM2_CONF, o token fica num diretório próprio (o arquivo é escrito pelo teste); sem ela, no diretório padrão do
 * SoftHSM, e é apagado no fim.
 */
public class RepositorioPKCS11Test {

	private static final String BIBLIOTECA = "/usr/lib/softhsm/libsofthsm2.so";
	private static final String PIN = "1234";
	private static String rotulo;

	@BeforeClass
	public static void criarToken() throws Exception {
		// When SOFTHSM2_CONF is set, the test writes that config file itself and places the token
		// directory beside it.
		String conf = System.getenv("SOFTHSM2_CONF");
		if (conf != null) {
			File tokens = new File(new File(conf).getAbsoluteFile().getParentFile(), "softhsm-tokens");
			tokens.mkdirs();
			PkiTeste.gravar(new File(conf), ("directories.tokendir = " + tokens.getAbsolutePath()
					+ "\nobjectstore.backend = file\nlog.level = ERROR\nslots.removable = false\n").getBytes(StandardCharsets.US_ASCII));
		}
		// The label comes from the clock modulo 10^8: at 1700000012345 ms it is x509-12345, so
		// separate runs do not reuse a label.
		rotulo = "x509-" + System.currentTimeMillis() % 100000000;
		String saida = executar("softhsm2-util", "--init-token", "--free", "--label", rotulo, "--pin", PIN, "--so-pin", "5678");
		// The slot number is read from softhsm2-util's output, and that output becomes the failure
		// message when no slot is found.
		Matcher slot = Pattern.compile("slot (\\d+)").matcher(saida);
		assertTrue(saida, slot.find());
		// O titular já informou o PIN: a sessão do processo com o token fica autenticada (sem a janela de PIN)
		Provider login = Security.getProvider("SunPKCS11").configure("--name=Login\nlibrary=" + BIBLIOTECA + "\nslot=" + slot.group(1));
		// Loading the keystore with the PIN performs the login. SunPKCS11 treats configuration
		// text that starts with -- as inline settings.
		KeyStore.getInstance("PKCS11", login).load(null, PIN.toCharArray());
	}

	@AfterClass
	public static void apagarToken() throws Exception {
		if (rotulo != null) {
			executar("softhsm2-util", "--delete-token", "--token", rotulo);
		}
	}

	@Test
	public void abreTokenPelaListaDeDrivers() throws Exception {
		PkiTeste.Entidade pessoa = new PkiTeste().emitirPessoa("Fulano de Tal", "12345678909", "fulano@teste.br");
		byte[] p12 = Files.readAllBytes(PkiTeste.gravarPkcs12(File.createTempFile("pkcs11", ".p12"), "fulano", pessoa, PkiTeste.SENHA).toPath());

		RepositorioPKCS11 repositorio = new RepositorioPKCS11();
		try {
			assertTrue(repositorio.isDispositivoConectado());
			// PKCS#11 token labels are blank-padded to 32 characters, so the value is trimmed
			// before comparing.
			assertEquals(rotulo, repositorio.getInformacoesPropriedadesDispositivo().get("tokenLabel").trim());
			assertEquals("SunPKCS11-SoftHSM", repositorio.getProvider().getName());

			repositorio.adicionar(TipoRepositorioArquivo.PKCS12, new ByteArrayInputStream(p12), PkiTeste.SENHA);
			assertTrue(repositorio.getTodosAlias().contains("fulano"));
			assertArrayEquals(pessoa.certificado.getEncoded(), repositorio.getCertificado("fulano").getX509Certificate().getEncoded());

			Signature assinatura = Signature.getInstance("SHA256withRSA", repositorio.getProvider("fulano"));
			assinatura.initSign(repositorio.getChavePrivada("fulano", null));
			assinatura.update(p12);
			Signature verificacao = Signature.getInstance("SHA256withRSA");
			verificacao.initVerify(pessoa.certificado);
			verificacao.update(p12);
			assertTrue(verificacao.verify(assinatura.sign()));
		} finally {
			// Logout runs even after a failed assertion, ending the session the repository opened.
			repositorio.logout();
		}
	}

	/**
	 * Merges stderr into stdout and reads all output before waitFor, so the child cannot block on
	 * a full pipe. A non-zero exit fails the test with the output as the message.
	 */
	private static String executar(String... comando) throws Exception {
		Process processo = new ProcessBuilder(comando).redirectErrorStream(true).start();
		String saida = new String(processo.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(saida, 0, processo.waitFor());
		return saida;
	}
}
