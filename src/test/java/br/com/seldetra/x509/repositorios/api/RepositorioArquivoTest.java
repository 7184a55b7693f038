/*
 * Writes a person's key and certificate, issued once per class by the test PKI, into PKCS#12 or
 * JKS files in a per-test temporary folder. It then reads them back through RepositorioArquivo,
 * opening repositories from bytes, from a path, and by importing an alias from another
 * repository's stream. Each round trip is checked by alias list, certificate encoding and chain
 * length. A signature made with the stored key must also verify against the stored certificate.
 */
package br.com.seldetra.x509.repositorios.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Signature;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.excecoes.ExcecaoSenhaInvalida;

/** Abrir repositórios em arquivo (PKCS#12 e JKS): certificados, chaves, aliases; senha errada recusada. */
public class RepositorioArquivoTest {

	/**
	 * TemporaryFolder creates a fresh folder before each test and deletes it afterwards, so file
	 * names only need to be unique within one test.
	 */
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private static PkiTeste pki;
	private static PkiTeste.Entidade pessoa;

	@BeforeClass
	public static void criarPki() throws Exception {
		pki = new PkiTeste();
		pessoa = pki.emitirPessoa("Fulano de Tal", "12345678909", "fulano@teste.br");
	}

	@Test
	public void abrePkcs12EJks() throws Exception {
		for (TipoRepositorioArquivo tipo : new TipoRepositorioArquivo[] { TipoRepositorioArquivo.PKCS12, TipoRepositorioArquivo.JKS }) {
			// The extension comes from the type under test, giving one file per pass of the loop.
			File arquivo = pasta.newFile("repositorio." + tipo.getExtencaoPadrao());
			if (tipo == TipoRepositorioArquivo.PKCS12) {
				PkiTeste.gravarPkcs12(arquivo, "fulano", pessoa, PkiTeste.SENHA);
			} else {
				PkiTeste.gravarJks(arquivo, "fulano", pessoa, PkiTeste.SENHA);
			}
			RepositorioArquivo repositorio = new RepositorioArquivo(tipo, Files.readAllBytes(arquivo.toPath()), PkiTeste.SENHA);

			assertEquals(Arrays.asList("fulano"), repositorio.getTodosAlias());
			X509Certificado certificado = repositorio.getCertificado("fulano");
			assertArrayEquals(pessoa.certificado.getEncoded(), certificado.getX509Certificate().getEncoded());
			assertEquals(2, repositorio.getCadeiaCertificacao("fulano").size());

			// Signing with the repository's key and verifying with its certificate shows that the
			// key read back is the one paired with that certificate. The type name labels a
			// failure.
			Signature assinatura = Signature.getInstance("SHA256withRSA");
			assinatura.initSign(repositorio.getChavePrivada("fulano", PkiTeste.SENHA));
			assinatura.update(new byte[] { 1, 2, 3 });
			Signature verificacao = Signature.getInstance("SHA256withRSA");
			verificacao.initVerify(certificado.getX509Certificate());
			verificacao.update(new byte[] { 1, 2, 3 });
			assertTrue(tipo.toString(), verificacao.verify(assinatura.sign()));
		}
	}

	@Test
	public void adicionaAliasDeOutroRepositorio() throws Exception {
		File arquivo = PkiTeste.gravarPkcs12(pasta.newFile("origem.p12"), "fulano", pessoa, PkiTeste.SENHA);
		// The destination starts empty, holding only its type and password, before the alias is
		// copied in from the stream.
		RepositorioArquivo destino = new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, PkiTeste.SENHA);
		destino.adicionar(TipoRepositorioArquivo.PKCS12, new ByteArrayInputStream(Files.readAllBytes(arquivo.toPath())), "fulano", PkiTeste.SENHA);

		assertEquals(Arrays.asList("fulano"), destino.getTodosAlias());
		assertArrayEquals(pessoa.certificado.getEncoded(), destino.getCertificado("fulano").getX509Certificate().getEncoded());
	}

	@Test
	public void senhaErradaRecusada() throws Exception {
		File arquivo = PkiTeste.gravarPkcs12(pasta.newFile("r.p12"), "fulano", pessoa, PkiTeste.SENHA);
		// Both values of utilizaBC must report the wrong password as ExcecaoSenhaInvalida. Any
		// other exception escapes the catch and fails the test.
		for (boolean utilizaBC : new boolean[] { false, true }) {
			try {
				new RepositorioArquivo(TipoRepositorioArquivo.PKCS12, arquivo.getPath(), "errada", utilizaBC);
				fail("senha errada aceita, utilizaBC=" + utilizaBC);
			} catch (ExcecaoSenhaInvalida e) {
				// esperado
			}
		}
	}
}
