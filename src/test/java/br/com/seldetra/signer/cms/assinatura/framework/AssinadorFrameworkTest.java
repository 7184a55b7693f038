/*
 * Drives the two-step signing flow. inicializarAssinatura returns the encoded signed attributes.
 * The test signs them with SHA256withRSA and the signer's private key, outside the library, and
 * puts both the attributes and the signature value back into the same context. finalizarAssinatura
 * then assembles the CMS, which is verified, and the first signer's attributes are checked per
 * profile: plain CMS, ETSI B-B, and policy-based profiles whose policy comes from a DER resource.
 * Error cases are checked through the message key of ExcecaoCMS.
 */
package br.com.seldetra.signer.cms.assinatura.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cades.politica.PoliticaAssinaturaCAdES;
import br.com.seldetra.signer.cms.AmbienteCms;
import br.com.seldetra.signer.cms.assinatura.ContextoAssinaturaCMS;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;

import java.io.InputStream;
import java.security.Signature;
import java.util.List;

import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.esf.SignaturePolicyId;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Assinatura em duas etapas (inicializarAssinatura → PKCS#1 feito fora → finalizarAssinatura), como o serviço faz,
 * nos perfis CMS, ETSI B-B e AD-RB (política PA_AD_RB_v2_3.der).
 */
public class AssinadorFrameworkTest {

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
	 * The same context object must go through both steps, because the attributes and the signature
	 * block are added to it between the calls. One content gives one element in the returned list.
	 */
	private SignerInformation duasEtapas(ContextoAssinaturaCMS contexto, boolean attached) throws Exception {
		AssinadorFramework framework = new AssinadorFramework(amb.contextoAssinador(amb.repositorio));
		List<byte[]> atributos = framework.inicializarAssinatura(contexto);
		assertEquals(1, atributos.size());
		// SHA256withRSA hashes its input itself, so the raw attribute bytes are fed in and not
		// their digest. The algorithm must match the SHA-256 hash the context uses.
		Signature pkcs1 = Signature.getInstance("SHA256withRSA");
		pkcs1.initSign(amb.signatario.getChavePrivada());
		pkcs1.update(atributos.get(0));
		// The bytes given to addAtributoAssinado must be exactly the ones just signed; any other
		// bytes would make the verification below fail.
		contexto.addAtributoAssinado(atributos.get(0));
		contexto.addBlocoDeAssinatura(pkcs1.sign());
		List<InputStream> cms = framework.finalizarAssinatura(contexto);
		CMSSignedData dados = AmbienteCms.verificar(AmbienteCms.ler(cms.get(0)), attached ? null : AmbienteCms.DOCUMENTO);
		return (SignerInformation) dados.getSignerInfos().getSigners().iterator().next();
	}

	@Test
	public void duasEtapasCmsAttachedEDetached() throws Exception {
		// Each packaging mode runs through duasEtapas, which builds a new AssinadorFramework for
		// each run.
		for (boolean attached : new boolean[] { true, false }) {
			SignerInformation si = duasEtapas(amb.contexto(amb.certificado, Perfil.BASICA, attached), attached);
			assertNotNull(si.getSignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_messageDigest));
		}
	}

	@Test
	public void cadesEtsiBB() throws Exception {
		// B-B carries no policy, so no policy identifier attribute may appear, while the signing
		// certificate v2 and signing time must be present.
		AttributeTable atributos = duasEtapas(amb.contexto(amb.certificado, Perfil.ETSI_B, true), true).getSignedAttributes();
		assertNotNull(atributos.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
		assertNotNull(atributos.get(PKCSObjectIdentifiers.pkcs_9_at_signingTime));
		assertNull(atributos.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId));
	}

	@Test
	public void cadesAdrbComPolitica() throws Exception {
		PoliticaAssinaturaCAdES politica = new PoliticaAssinaturaCAdES(
				AmbienteCms.class.getClassLoader().getResourceAsStream("static/politicas/PA_AD_RB_v2_3.der").readAllBytes());
		politica.setUrlPolitica("http://politicas.icpbrasil.gov.br/PA_AD_RB_v2_3.der");
		assertEquals(Perfil.ADRB, politica.getPerfil());
		ContextoAssinaturaCMS contexto = amb.contexto(amb.certificado, Perfil.ADRB, false);
		contexto.setPoliticaAssinatura(politica);
		AttributeTable atributos = duasEtapas(contexto, false).getSignedAttributes();
		// The first value of the policy identifier attribute is parsed as a
		// SignaturePolicyIdentifier, and its explicit policy id must equal the identifier the test
		// expects for this policy file.
		SignaturePolicyId id = org.bouncycastle.asn1.esf.SignaturePolicyIdentifier
				.getInstance(atributos.get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId).getAttrValues().getObjectAt(0)).getSignaturePolicyId();
		assertEquals("2.16.76.1.7.1.1.2.3", id.getSigPolicyId().getId());
		assertNotNull(atributos.get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
	}

	@Test
	public void politicaPbadExplicitaDefineOHashNumContextoDePerfilBasico() throws Exception {
		PoliticaAssinaturaCAdES politica = new PoliticaAssinaturaCAdES(
				AmbienteCms.class.getClassLoader().getResourceAsStream("static/politicas/PA_AD_RB_v2_3.der").readAllBytes());
		politica.setUrlPolitica("http://politicas.icpbrasil.gov.br/PA_AD_RB_v2_3.der");
		// Built by hand with BASICA and no hash algorithm set, so any profile and hash found
		// afterwards come from the policy.
		ContextoAssinaturaCMS contexto = new ContextoAssinaturaCMS(amb.certificado, Perfil.BASICA);
		contexto.addConteudo(new java.io.ByteArrayInputStream(AmbienteCms.DOCUMENTO));
		contexto.setPoliticaAssinatura(politica);
		new AssinadorFramework(amb.contextoAssinador(amb.repositorio)).inicializarAssinatura(contexto);
		// inicializarAssinatura must take the policy profile and SHA-256 from the explicit policy,
		// even though the context's profile is BASICA.
		assertEquals(Perfil.ADRB, contexto.getPerfilPolitica());
		assertEquals(br.com.seldetra.x509.util.AlgoritmoHash.SHA256, contexto.getAlgoritmoHash());
	}

	@Test
	public void cadesAdraComReferenciasValoresECarimbos() throws Exception {
		PoliticaAssinaturaCAdES politica = new PoliticaAssinaturaCAdES(
				AmbienteCms.class.getClassLoader().getResourceAsStream("static/politicas/PA_AD_RA_v2_4.der").readAllBytes());
		politica.setUrlPolitica("http://politicas.icpbrasil.gov.br/PA_AD_RA_v2_4.der");
		ContextoAssinaturaCMS contexto = amb.contexto(amb.certificado, Perfil.ADRA, true);
		contexto.setPoliticaAssinatura(politica);
		// The AD-RA policy calls for unsigned attributes. Each OID in the list must be present,
		// and its dotted string is the assertion message, so a failure names the missing one.
		AttributeTable naoAssinados = duasEtapas(contexto, true).getUnsignedAttributes();
		for (org.bouncycastle.asn1.ASN1ObjectIdentifier oid : new org.bouncycastle.asn1.ASN1ObjectIdentifier[] {
				PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, PKCSObjectIdentifiers.id_aa_ets_certificateRefs,
				PKCSObjectIdentifiers.id_aa_ets_revocationRefs, PKCSObjectIdentifiers.id_aa_ets_certValues,
				PKCSObjectIdentifiers.id_aa_ets_revocationValues, PKCSObjectIdentifiers.id_aa.branch("48") }) {
			assertNotNull(oid.getId(), naoAssinados.get(oid));
		}
	}

	@Test
	public void finalizarSemBlocoDeAssinaturaFalha() throws Exception {
		ContextoAssinaturaCMS contexto = amb.contexto(amb.certificado, Perfil.BASICA, true);
		AssinadorFramework framework = new AssinadorFramework(amb.contextoAssinador(amb.repositorio));
		// Only the signed attributes are added and no signature block, so finalizarAssinatura must
		// fail with the key for absent signatures.
		contexto.addAtributoAssinado(framework.inicializarAssinatura(contexto).get(0));
		try {
			framework.finalizarAssinatura(contexto);
			fail();
		} catch (ExcecaoCMS e) {
			assertEquals("excecao.signer.cms.finalizar.assinaturas.ausentes", e.getChave());
		}
		// PBAD exige política explícita
		try {
			// An ADRB context without setPoliticaAssinatura must be rejected already at
			// initialization.
			framework.inicializarAssinatura(amb.contexto(amb.certificado, Perfil.ADRB, true));
			fail();
		} catch (ExcecaoCMS e) {
			assertEquals("excecao.signer.politica.ausente", e.getChave());
		}
	}
}
