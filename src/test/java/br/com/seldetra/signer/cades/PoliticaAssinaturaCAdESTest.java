/*
 * Tests PoliticaAssinaturaCAdES against policy files read from static/politicas on the classpath,
 * with one AmbienteCms shared by the whole class. It checks three things: the fields parsed from a
 * policy; that BaseUtil rejects a certificate whose root is the test PKI root rather than one of
 * the policy's trusted roots; and that signing under a policy fails with the expired-LPA key when
 * the LPA comes through the environment's HTTP server.
 */
package br.com.seldetra.signer.cades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.util.BaseUtil;
import br.com.seldetra.signer.cades.politica.PoliticaAssinaturaCAdES;
import br.com.seldetra.signer.cms.AmbienteCms;
import br.com.seldetra.signer.cms.assinatura.Assinador;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Políticas ICP-Brasil (arquivos reais do policy-engine): leitura da PA, recusa de certificado fora das âncoras da
 * política e da LPA vencida, obtida em 127.0.0.1 pelo proxy HTTP da JVM.
 */
public class PoliticaAssinaturaCAdESTest {

	private static AmbienteCms amb;

	@BeforeClass
	public static void iniciar() throws Exception {
		amb = new AmbienteCms();
	}

	@AfterClass
	public static void parar() {
		amb.close();
	}

	/**
	 * Builds the policy from the resource's bytes. getResourceAsStream gives null for an unknown
	 * name, so a mistyped file name fails here with a NullPointerException, not as an assertion.
	 * The policy URL is set from the same file name.
	 */
	private static PoliticaAssinaturaCAdES politica(String arquivo) throws Exception {
		PoliticaAssinaturaCAdES pa = new PoliticaAssinaturaCAdES(
				AmbienteCms.class.getClassLoader().getResourceAsStream("static/politicas/" + arquivo).readAllBytes());
		pa.setUrlPolitica("http://politicas.icpbrasil.gov.br/" + arquivo);
		return pa;
	}

	@Test
	public void lePoliticasDoArquivo() throws Exception {
		PoliticaAssinaturaCAdES adrt = politica("PA_AD_RT_v2_3.der");
		assertEquals("2.16.76.1.7.1.2.2.3", adrt.getOid());
		assertEquals(Perfil.ADRT, adrt.getPerfil());
		assertEquals(Padrao.CADES, adrt.getPadrao());
		assertTrue(adrt.getAtributosObrigatorios().contains("1.2.840.113549.1.9.16.2.14"));
		assertFalse(adrt.getRaizesConfiaveis().isEmpty());
	}

	@Test
	public void certificadoForaDasAncorasERecusado() throws Exception {
		X509Certificado raiz = new X509Certificado(amb.pki.raiz.certificado.getEncoded());
		try {
			// The test PKI root is not among the policy's trusted roots, so this call must throw
			// before fail() is reached.
			new BaseUtil().isCertificadoCompativelPolitica(amb.certificado, raiz, true, politica("PA_AD_RB_v2_3.der"));
			fail();
		} catch (ExcecaoSigner e) {
			assertEquals("excecao.signer.politicaAssinatura.certificadoRaizNaoICP", e.getChave());
		}
	}

	@Test
	public void lpaVencidaRecusaAssinaturaPBAD() throws Exception {
		File dirLpa = Files.createTempDirectory("lpa").toFile();
		// Every run gets a new, empty temporary directory as the LPA repository.
		System.setProperty("br.com.seldetra.signer.lpa.repositorio", dirLpa.getAbsolutePath() + File.separator);
		// With the JVM's plain-HTTP proxy set to the environment's server, any http URL resolves
		// there by its file name. It is served from the map or from static/politicas, and that is
		// how the LPA is obtained.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(amb.porta));
		try {
			ContextoAssinaturaCMS contexto = amb.contexto(amb.certificado, Perfil.ADRB, true);
			contexto.setPoliticaAssinatura(politica("PA_AD_RB_v2_3.der"));
			new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(contexto);
			fail();
		} catch (ExcecaoCMS e) {
			assertEquals("excecao.signer.lpa.expirada", e.getChave());
		} finally {
			// The proxy properties are JVM-wide, so they are cleared even when the test fails; the
			// LPA repository property stays set.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
