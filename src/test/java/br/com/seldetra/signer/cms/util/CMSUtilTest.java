/*
 * Checks CMSUtil operations on CMS containers, starting from two detached BASICA signatures of the
 * same document by two different signers, built once for the class. The main test chains the
 * operations: joining gives one detached CMS with both signers, and attaching the document makes
 * it attached. Extraction, counting, splitting and content removal are then each checked against
 * DOCUMENTO. Other tests cover unsigned input, missing content and policy, and an OCSP response
 * kept when an attached signature is turned back into detached.
 */
package br.com.seldetra.signer.cms.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cms.AmbienteCms;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CmsSignatureBuilder;
import br.com.seldetra.signer.cms.assinatura.Assinador;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.repositorios.api.RepositorioArquivo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Utilitários CMS: juntar assinaturas de um documento, anexar o documento, separar e contar signatários. */
public class CMSUtilTest {

	private static AmbienteCms amb;
	private static byte[] detached1;
	/**
	 * Signed by a second person issued from the same test PKI, with a separate PKCS#12 repository
	 * and signer context.
	 */
	private static byte[] detached2;

	@BeforeClass
	public static void iniciar() throws Exception {
		amb = new AmbienteCms();
		detached1 = AmbienteCms.ler(new Assinador(amb.contextoAssinador(amb.repositorio)).assinar(amb.contexto(amb.certificado, Perfil.BASICA, false)).get(0));
		// The certificate is read back through the repository's first alias, so the signing
		// context uses the same certificate the repository holds.
		RepositorioArquivo repo2 = amb.repositorio(amb.pki.emitirPessoa("Beltrano", "98765432100", "beltrano@teste.br"));
		detached2 = AmbienteCms.ler(new Assinador(amb.contextoAssinador(repo2))
				.assinar(amb.contexto(repo2.getCertificado(repo2.getTodosAlias().get(0)), Perfil.BASICA, false)).get(0));
	}

	@AfterClass
	public static void parar() {
		amb.close();
	}

	/**
	 * Each call gets a new stream positioned at the start, so the same bytes can be passed to
	 * several methods in a row.
	 */
	private static InputStream in(byte[] b) {
		return new ByteArrayInputStream(b);
	}

	@Test
	public void juntaAnexaSeparaEConta() throws Exception {
		CMSUtil util = new CMSUtil();
		List<InputStream> lista = Arrays.asList(in(detached1), in(detached2));
		byte[] juntas = AmbienteCms.ler(util.juntarAssinaturas(lista));
		// Verifying the joined container against DOCUMENTO checks both signers over the same
		// content.
		assertEquals(2, AmbienteCms.verificar(juntas, AmbienteCms.DOCUMENTO).getSignerInfos().size());
		assertFalse(util.isAttached(in(juntas)));

		byte[] anexada = AmbienteCms.ler(util.anexarDocumento(in(juntas), in(AmbienteCms.DOCUMENTO)));
		CMSSignedData att = AmbienteCms.verificar(anexada, null);
		assertArrayEquals(AmbienteCms.DOCUMENTO, (byte[]) att.getSignedContent().getContent());
		assertTrue(util.isAttached(in(anexada)));
		assertArrayEquals(AmbienteCms.DOCUMENTO, AmbienteCms.ler(util.extrairDocumento(in(anexada))));
		assertArrayEquals(new int[] { 2, 0 }, util.obterQuantidadeAssinaturas(in(anexada)));

		List<InputStream> separadas = util.separarAssinaturas(in(anexada));
		assertEquals(2, separadas.size());
		// Each piece from the split must hold a single signer.
		assertEquals(1, new CMSSignedData(AmbienteCms.ler(separadas.get(1))).getSignerInfos().size());

		// Removing the content must leave a detached CMS whose signature still verifies against
		// the original document.
		byte[] semDocumento = AmbienteCms.ler(util.extrairAssinaturaDetached(in(anexada)));
		assertFalse(util.isAttached(in(semDocumento)));
		AmbienteCms.verificar(semDocumento, AmbienteCms.DOCUMENTO);
	}

	@Test
	public void documentoNaoAssinadoEPoliticaAusente() throws Exception {
		CMSUtil util = new CMSUtil();
		// The raw document is not CMS, and isAssinado must answer false for it.
		assertFalse(util.isAssinado(in(AmbienteCms.DOCUMENTO)));
		assertTrue(util.isAssinado(in(detached1)));
		// A detached signature has no content, so extrairDocumento returns null.
		assertNull(util.extrairDocumento(in(detached1)));
		assertFalse(util.hasPolitica(in(detached1), Perfil.ADRB, true));
	}

	/** Uma assinatura com resposta OCSP e sem LCR mantém a resposta OCSP ao virar detached. */
	@Test
	public void detachedMantemOcspSemLcr() throws Exception {
		// An OCSP response for the signer's serial number, produced by a responder that the test
		// PKI issues.
		byte[] ocsp = amb.pki.respostaOcsp(amb.pki.emitirOCSP("Respondedor OCSP"), amb.signatario.certificado.getSerialNumber());
		// The builder works on the attached form of detached1, which has no revocation data of its
		// own.
		CmsSignatureBuilder cms = new CmsSignatureBuilder(new CMSUtil().anexarDocumento(in(detached1), in(AmbienteCms.DOCUMENTO)), true);
		cms.addOcspResponse(new RespostaOCSP(in(ocsp)));
		byte[] anexada = AmbienteCms.ler(cms.openAttachedSignature(true));

		CMSSignedData detached = AmbienteCms.verificar(AmbienteCms.ler(new CMSUtil().extrairAssinaturaDetached(in(anexada))), AmbienteCms.DOCUMENTO);
		// After detaching, the CRL store must be empty while the OCSP response stays, exactly
		// once, in the other revocation info.
		assertTrue(detached.getCRLs().getMatches(null).isEmpty());
		assertEquals(1, detached.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null).size());
	}
}
