/*
 * Loads PAdES signature policies and the PAdES policy list from DER classpath resources and checks
 * what the parsers extract: profile, identifier, required and forbidden attribute OIDs, trust
 * anchors and validity start. It also checks that a truncated file is rejected and that the
 * factory creates the PAdES list reader. The tests share no state; each reads its own resource
 * bytes.
 */
package br.com.seldetra.signer.pades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.seldetra.signer.base.enums.Padrao;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.lpa.FabricaLPA;
import br.com.seldetra.signer.base.lpa.LPA;
import br.com.seldetra.signer.base.politica.excecoes.ExcecaoPoliticaAssinatura;
import br.com.seldetra.signer.pades.lpa.LPAPAdES;
import br.com.seldetra.signer.pades.politica.PoliticaAssinaturaPAdES;

import java.io.InputStream;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.Test;

/**
 * Leitura das politicas ICP-Brasil PAdES (AD-RB, AD-RT, AD-RC) e da LPA PAdES publicadas no policy-engine.
 */
public class PoliticaPadesTest {

	/**
	 * Reads the resource in full, and try-with-resources closes the stream; a missing resource
	 * gives a null stream and a NullPointerException.
	 */
	private static byte[] ler(String nome) throws Exception {
		try (InputStream in = PoliticaPadesTest.class.getClassLoader().getResourceAsStream("static/politicas/" + nome)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void adrb() throws Exception {
		PoliticaAssinaturaPAdES politica = new PoliticaAssinaturaPAdES(ler("PA_PAdES_AD_RB_v1_1.der"));
		assertEquals(Perfil.ADRB, politica.getPerfil());
		assertEquals("2.16.76.1.7.1.11.1.1", politica.getOid());
		assertTrue(politica.getAtributosAssinadosObrigatorios().contains(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId.getId()));
		assertTrue(politica.getAtributosAssinadosObrigatorios().contains(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId()));
		// AD-RB must not demand a signature timestamp and must list signing time as not allowed,
		// unlike AD-RT below.
		assertFalse(politica.getAtributosNaoAssinadosObrigatorios().contains(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId()));
		assertTrue(politica.getAtributosNaoPermitidos().contains(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId()));
		assertFalse(politica.getRaizesConfiaveis().isEmpty());
		assertNotNull(politica.getDataInicioValidade());
	}

	@Test
	public void adrtExigeCarimboEAdrcExigeArtefatos() throws Exception {
		PoliticaAssinaturaPAdES adrt = new PoliticaAssinaturaPAdES(ler("PA_PAdES_AD_RT_v1_1.der"));
		assertEquals(Perfil.ADRT, adrt.getPerfil());
		assertTrue(adrt.getAtributosNaoAssinadosObrigatorios().contains(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId()));
		PoliticaAssinaturaPAdES adrc = new PoliticaAssinaturaPAdES(ler("PA_PAdES_AD_RC_v1_2.der"));
		assertEquals(Perfil.ADRC, adrc.getPerfil());
		// getAtributosObrigatorios holds dotted OID strings, and the RC policy must require this
		// one.
		assertTrue(adrc.getAtributosObrigatorios().contains("1.3.6.1.4.1.14975.1.49"));
	}

	@Test
	public void politicaCorrompidaERecusada() throws Exception {
		byte[] der = ler("PA_PAdES_AD_RB_v1_1.der");
		// Keeping half the bytes cuts the DER inside its structure; a 3000-byte file becomes 1500
		// bytes. Parsing must fail with ExcecaoPoliticaAssinatura carrying the PAdES structure
		// key.
		byte[] truncado = java.util.Arrays.copyOf(der, der.length / 2);
		try {
			new PoliticaAssinaturaPAdES(truncado);
			fail();
		} catch (ExcecaoPoliticaAssinatura e) {
			assertEquals("excecao.signer.pades.estrutura.politica", e.getChave());
		}
	}

	@Test
	public void lpaPades() throws Exception {
		// a fabrica cria o leitor PAdES por reflexao e o carrega
		LPA lpa = FabricaLPA.getInstance().gerarLPA(ler("LPA_PAdES.der"), Padrao.PADES);
		assertTrue(lpa instanceof LPAPAdES);
		// The list must hold entries for the same policy identifier checked in adrb, and a next
		// update value.
		assertNotNull(lpa.getInformacoesPolitica("2.16.76.1.7.1.11.1.1"));
		assertNotNull(lpa.getProximaAtualizacao());
	}
}
