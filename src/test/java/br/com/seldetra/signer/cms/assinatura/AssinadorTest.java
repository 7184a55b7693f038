/*
 * Exercises Assinador against a shared AmbienteCms. It covers the BASICA, CADEIA and CADEIA_LCR
 * profiles, attached and detached output, co-signing by a second signer and counter-signing. It
 * also covers the error keys for a null context, for a certificate without a signing key usage and
 * for an unreachable CRL. Most tests make a signature with the assinar helper and feed it back as
 * the content of a new context with another TipoOperacao. They check the output with
 * AmbienteCms.verificar, which needs DOCUMENTO passed in whenever the result is detached.
 */
package br.com.seldetra.signer.cms.assinatura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.cms.AmbienteCms;
import br.com.seldetra.signer.cms.excecoes.ExcecaoCMS;
import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Assinatura CMS local com {@link Assinador} (perfis CMS, attached/detached, coassinatura). */
public class AssinadorTest {

	private static AmbienteCms amb;

	@BeforeClass
	public static void iniciar() throws Exception {
		amb = new AmbienteCms();
	}

	@AfterClass
	public static void parar() {
		amb.close();
	}

	private byte[] assinar(Perfil perfil, boolean attached) throws Exception {
		// Signs DOCUMENTO once with the environment's signer. There is one content, so the first
		// output is the only one.
		return AmbienteCms.ler(new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(amb.contexto(amb.certificado, perfil, attached)).get(0));
	}

	@Test
	public void assinaBasicaAttachedEDetached() throws Exception {
		CMSSignedData att = AmbienteCms.verificar(assinar(Perfil.BASICA, true), null);
		assertArrayEquals(AmbienteCms.DOCUMENTO, (byte[]) att.getSignedContent().getContent());
		SignerInformation si = (SignerInformation) att.getSignerInfos().getSigners().iterator().next();
		// The digest algorithm OID must match the SHA256 that AmbienteCms.contexto sets.
		assertEquals("2.16.840.1.101.3.4.2.1", si.getDigestAlgOID());
		assertEquals(PKCSObjectIdentifiers.data, si.getSignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_contentType).getAttrValues().getObjectAt(0));
		Date assinatura = org.bouncycastle.asn1.cms.Time.getInstance(
				si.getSignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_signingTime).getAttrValues().getObjectAt(0)).getDate();
		// The tolerance is 120000 ms, so signingTime may be up to two minutes either side of now.
		assertEquals(System.currentTimeMillis(), assinatura.getTime(), 120000);
		byte[] destacada = assinar(Perfil.BASICA, false);
		// A detached CMS has no encapsulated content, so getSignedContent is null and verification
		// needs DOCUMENTO passed in.
		assertNull(new CMSSignedData(destacada).getSignedContent());
		CMSSignedData det = AmbienteCms.verificar(destacada, AmbienteCms.DOCUMENTO);
		// BASICA embeds the signer's certificate alone.
		assertEquals(1, det.getCertificates().getMatches(null).size());
	}

	@Test
	public void perfisCadeiaECadeiaLCRIncluemCadeiaELCRs() throws Exception {
		CMSSignedData cadeia = AmbienteCms.verificar(assinar(Perfil.CADEIA, true), null);
		// CADEIA embeds the three certificates of the chain but no CRLs.
		assertEquals(3, cadeia.getCertificates().getMatches(null).size());
		assertEquals(0, cadeia.getCRLs().getMatches(null).size());
		CMSSignedData lcr = AmbienteCms.verificar(assinar(Perfil.CADEIA_LCR, false), AmbienteCms.DOCUMENTO);
		assertEquals(3, lcr.getCertificates().getMatches(null).size());
		// CADEIA_LCR adds the two CRLs that AmbienteCms publishes, fetched online through
		// contextoAssinador.
		assertEquals(2, lcr.getCRLs().getMatches(null).size());
	}

	@Test
	public void coassinaAttachedEDetached() throws Exception {
		// Issued by the same PKI, so the co-signer's chain and CRLs resolve through the same local
		// server.
		PkiTeste.Entidade outro = amb.pki.emitirPessoa("Beltrano", "98765432100", "beltrano@teste.br");
		RepositorioArquivo repo2 = amb.repositorio(outro);
		X509Certificado cert2 = repo2.getCertificado(repo2.getTodosAlias().get(0));
		for (boolean attached : new boolean[] { true, false }) {
			ContextoAssinaturaCMS co = new ContextoAssinaturaCMS(cert2, Perfil.CADEIA);
			co.setAttached(attached);
			co.setAlgoritmoHash(br.com.seldetra.x509.util.AlgoritmoHash.SHA256);
			co.setTipoOperacao(TipoOperacao.Coassinatura);
			// The previous signature is the content. In the detached case the CMS lacks the
			// document, so it is also supplied as the original.
			co.addConteudo(new ByteArrayInputStream(assinar(Perfil.CADEIA, attached)));
			if (!attached) {
				co.addDocumentoOriginal(new ByteArrayInputStream(AmbienteCms.DOCUMENTO));
			}
			byte[] cms = AmbienteCms.ler(new Assinador(amb.contextoAssinador(repo2)).assinar(co).get(0));
			CMSSignedData dados = AmbienteCms.verificar(cms, attached ? null : AmbienteCms.DOCUMENTO);
			// The original signer plus the co-signer.
			assertEquals(2, dados.getSignerInfos().size());
		}
	}

	@Test
	public void contraAssinaCadaSignatario() throws Exception {
		ContextoAssinaturaCMS contra = new ContextoAssinaturaCMS(amb.certificado, Perfil.CADEIA);
		contra.setAttached(true);
		contra.setAlgoritmoHash(br.com.seldetra.x509.util.AlgoritmoHash.SHA256);
		contra.setTipoOperacao(TipoOperacao.Contra_Assinatura);
		contra.addConteudo(new ByteArrayInputStream(assinar(Perfil.CADEIA, true)));
		byte[] cms = AmbienteCms.ler(new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(contra).get(0));
		SignerInformation si = (SignerInformation) AmbienteCms.verificar(cms, null).getSignerInfos().getSigners().iterator().next();
		// The counter-signature sits in the unsigned attributes of the first signer, not among the
		// top-level signers. The same signer made it, so it is checked with the same certificate.
		SignerInformation contraAssinatura = (SignerInformation) si.getCounterSignatures().getSigners().iterator().next();
		org.bouncycastle.cert.X509CertificateHolder cert = new org.bouncycastle.cert.X509CertificateHolder(amb.certificado.getEncoded());
		assertEquals(true, contraAssinatura.verify(new org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder()
				.setProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider()).build(cert)));
		assertArrayEquals(new int[] { 1, 1 }, new br.com.seldetra.signer.cms.util.CMSUtil().obterQuantidadeAssinaturas(new ByteArrayInputStream(cms)));
	}

	/**
	 * Counter-signature settings shared by three tests; each test adds its own content.
	 */
	private ContextoAssinaturaCMS contraAssinaturaAnexada() {
		ContextoAssinaturaCMS contra = new ContextoAssinaturaCMS(amb.certificado, Perfil.CADEIA);
		contra.setAttached(true);
		contra.setAlgoritmoHash(br.com.seldetra.x509.util.AlgoritmoHash.SHA256);
		contra.setTipoOperacao(TipoOperacao.Contra_Assinatura);
		return contra;
	}

	@Test
	public void contraAssinaturaNaoSeRepeteACadaCodificacao() throws Exception {
		ContextoAssinaturaCMS contra = contraAssinaturaAnexada();
		contra.addConteudo(new ByteArrayInputStream(assinar(Perfil.CADEIA, true)));
		byte[] cms = AmbienteCms.ler(new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(contra).get(0));
		br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper signatario = new br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder(
				new ByteArrayInputStream(cms), true).signers.get(0);
		// toSignerInfo is called twice on the same wrapper. The second call must still see exactly
		// one unauthenticated attribute, so rebuilding does not append the counter-signature
		// again.
		assertEquals(1, signatario.toSignerInfo().getUnauthenticatedAttributes().size());
		assertEquals(1, signatario.toSignerInfo().getUnauthenticatedAttributes().size());
	}

	@Test
	public void contraAssinaturaAnexadaDeAssinaturaDestacadaLevaODocumentoOriginal() throws Exception {
		ContextoAssinaturaCMS contra = contraAssinaturaAnexada();
		contra.addConteudo(new ByteArrayInputStream(assinar(Perfil.CADEIA, false)));
		// The input signature is detached. The document is passed as the original so the attached
		// output can embed it, which verifying without external content then confirms.
		contra.addDocumentoOriginal(new ByteArrayInputStream(AmbienteCms.DOCUMENTO));
		byte[] cms = AmbienteCms.ler(new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(contra).get(0));
		assertArrayEquals(AmbienteCms.DOCUMENTO, (byte[]) AmbienteCms.verificar(cms, null).getSignedContent().getContent());
	}

	@Test
	public void contraAssinaturaDeDuasAssinaturasUsaONomeDeCadaConteudo() throws Exception {
		ContextoAssinaturaCMS contra = contraAssinaturaAnexada();
		contra.addConteudo(new ByteArrayInputStream(assinar(Perfil.CADEIA, true)));
		contra.addConteudo(new ByteArrayInputStream(assinar(Perfil.CADEIA, true)));
		contra.addNomeDoArquivo("primeiro.txt");
		contra.addNomeDoArquivo("segundo.txt");
		// Two contents give two outputs, and index 1 is the second one. Its counter-signature must
		// carry the second file name, not the first.
		byte[] cms = AmbienteCms.ler(new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(contra).get(1));
		SignerInformation si = (SignerInformation) AmbienteCms.verificar(cms, null).getSignerInfos().getSigners().iterator().next();
		SignerInformation contraAssinatura = (SignerInformation) si.getCounterSignatures().getSigners().iterator().next();
		org.bouncycastle.asn1.cms.Attribute nome = contraAssinatura.getSignedAttributes().get(br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids.nomeArquivoOid);
		// The name attribute is an OCTET STRING that holds the name encoded as UTF-16LE.
		assertEquals("segundo.txt", new String(((org.bouncycastle.asn1.ASN1OctetString) nome.getAttrValues().getObjectAt(0)).getOctets(), "UTF-16LE"));
	}

	@Test
	public void recusaContextoNuloECertificadoSemNaoRepudio() throws Exception {
		try {
			// A null context is rejected with its own key.
			new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(null);
			fail();
		} catch (ExcecaoCMS e) {
			assertEquals("excecao.signer.cms.contexto.invalido", e.getChave());
		}
		// certificado só de cifragem: sem digitalSignature/nonRepudiation
		PkiTeste.Entidade cifra = amb.pki.emitir(amb.pki.ac, "CN=Somente Cifragem,O=ICP-Teste,C=BR", null, null,
				org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment, null, false, null);
		// This certificate has keyEncipherment only, with neither digitalSignature nor
		// nonRepudiation, so the purpose check must refuse it.
		RepositorioArquivo repo = amb.repositorio(cifra);
		try {
			new Assinador(amb.contextoAssinador(repo)).assinar(amb.contexto(repo.getCertificado(repo.getTodosAlias().get(0)), Perfil.BASICA, true));
			fail();
		} catch (ExcecaoCMS e) {
			assertEquals("excecao.signer.proposito.invalido", e.getChave());
		}
	}

	@Test
	public void recusaCadeiaLCRSemLCRAcessivel() throws Exception {
		// The CRL URLs sit under /inexistente/ on the environment's server. The handler keeps only
		// the file name, so that prefix alone does not produce a 404, and anything served comes
		// from the environment's PKI, not from this one. CADEIA_LCR must fail with the empty-CRL
		// key.
		PkiTeste semLcr = new PkiTeste("http://127.0.0.1:" + amb.porta + "/inexistente/", null);
		RepositorioArquivo repo = amb.repositorio(semLcr.emitirPessoa("Sem LCR", "11111111111", "x@teste.br"));
		try {
			new Assinador(amb.contextoAssinador(repo)).assinar(amb.contexto(repo.getCertificado(repo.getTodosAlias().get(0)), Perfil.CADEIA_LCR, true));
			fail();
		} catch (ExcecaoCMS e) {
			assertEquals("excecao.signer.lcr.vazia", e.getChave());
		}
	}
}
