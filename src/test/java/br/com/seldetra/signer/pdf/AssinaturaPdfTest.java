/*
 * Exercises PDF signing end to end against one AmbientePdf, created before the first test of the
 * class and closed after the last. Each test signs a generated document under one Perfil, reloads
 * the output with PDFBox and checks the signature dictionary, the embedded CMS and any extra
 * structures such as the DSS or a visible seal. The conferir helper is the shared check: it bounds
 * the ByteRange, extracts the CMS, verifies the first signer against the signatory certificate and
 * returns that signer so tests can inspect its attributes. Two-step tests call
 * inicializarAssinatura, sign the returned bytes outside the SDK, store the resulting blocks on
 * the same context and then call finalizarAssinatura.
 */
package br.com.seldetra.signer.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.pades.politica.PoliticaAssinaturaPAdES;
import br.com.seldetra.signer.pdf.assinatura.ContextoAssinaturaPDF;
import br.com.seldetra.signer.pdf.assinatura.framework.AssinadorFramework;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.signer.pdf.util.ConfiguracaoDocumento;
import br.com.seldetra.signer.pdf.util.ConfiguracaoImagem;
import br.com.seldetra.signer.pdf.util.ConfiguracaoTexto;
import br.com.seldetra.signer.pdf.util.PaginaImagem;
import br.com.seldetra.signer.pdf.util.PosicaoBorda;
import br.com.seldetra.signer.pdf.util.PosicaoImagem;
import br.com.seldetra.signer.pdf.util.RotacaoImagemBorda;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.text.PDFTextStripper;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Assinatura de PDF pelo {@code pdf.assinatura.Assinador}: perfis BASICA, CADEIA, CARIMBO, ETSI B-B/B-T, selo visivel e
 * assinatura em duas etapas pelo {@code AssinadorFramework}.
 */
public class AssinaturaPdfTest {

	/**
	 * Shared by every test in the class; set in iniciar and released in parar, and its signatory
	 * key, test PKI and timestamp server address are read by several tests.
	 */
	private static AmbientePdf amb;

	@BeforeClass
	public static void iniciar() throws Exception {
		amb = new AmbientePdf();
	}

	@AfterClass
	public static void parar() {
		amb.close();
	}

	/** A assinatura cobre todo o arquivo menos /Contents, e o CMS confere com os bytes cobertos. */
	private static SignerInformation conferir(byte[] pdf, PDSignature assinatura) throws Exception {
		// ByteRange holds four ints: offset and length of the bytes before /Contents, then offset
		// and length of the bytes after it, so the first offset must be 0.
		int[] intervalo = assinatura.getByteRange();
		assertEquals(0, intervalo[0]);
		// Only an upper bound is checked because a later incremental update, such as the DSS
		// written for CADEIA, can follow the signed revision and leave the second segment ending
		// before the file does.
		assertTrue(intervalo[2] + intervalo[3] <= pdf.length);
		CMSSignedData cms = AmbientePdf.cms(pdf, assinatura);
		// Only the first SignerInfo is taken and verified; the returned object lets callers look
		// at its signed and unsigned attributes.
		SignerInformation assinante = (SignerInformation) cms.getSignerInfos().getSigners().iterator().next();
		// verify returns false if the signature does not match the signatory certificate's key or
		// the covered content, so a wrong signer or an altered range fails the assertion.
		assertTrue(assinante.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(amb.signatario.certificado)));
		return assinante;
	}

	@Test
	public void basicaInvisivel() throws Exception {
		byte[] pdf = amb.assinar(Perfil.BASICA, AmbientePdf.pdf(1));
		List<PDSignature> assinaturas = AmbientePdf.assinaturas(pdf);
		assertEquals(1, assinaturas.size());
		// With no update after the signature, the second segment ends exactly at the file end; for
		// example, offset 900 plus length 100 must equal a 1000-byte file.
		assertEquals(pdf.length, assinaturas.get(0).getByteRange()[2] + assinaturas.get(0).getByteRange()[3]);
		assertEquals("Adobe.PPKLite", assinaturas.get(0).getFilter());
		conferir(pdf, assinaturas.get(0));
		try (PDDocument doc = PDDocument.load(pdf)) {
			// An invisible signature still creates a widget annotation on the first page, but its
			// rectangle has zero width.
			PDRectangle rect = doc.getPage(0).getAnnotations().get(0).getRectangle();
			assertEquals(0f, rect.getWidth(), 0.01f);
		}
	}

	@Test
	public void cadeiaIncluiCertificadosDaCadeia() throws Exception {
		byte[] pdf = amb.assinar(Perfil.CADEIA, AmbientePdf.pdf(1));
		PDSignature assinatura = AmbientePdf.assinaturas(pdf).get(0);
		conferir(pdf, assinatura);
		// a cadeia (raiz e AC) vai para o DSS numa atualizacao incremental apos a assinatura
		try (PDDocument doc = PDDocument.load(pdf)) {
			org.apache.pdfbox.cos.COSDictionary dss = (org.apache.pdfbox.cos.COSDictionary) doc.getDocumentCatalog().getCOSObject().getDictionaryObject("DSS");
			assertNotNull(dss);
			org.apache.pdfbox.cos.COSArray certs = (org.apache.pdfbox.cos.COSArray) dss.getDictionaryObject("Certs");
			// The bound is a minimum, so the DSS may hold more entries than the two chain
			// certificates without failing the test.
			assertTrue(certs.size() >= 2);
		}
	}

	@Test
	public void carimboTemCarimboDoTempoSobreAAssinatura() throws Exception {
		byte[] pdf = amb.assinar(Perfil.CARIMBO, AmbientePdf.pdf(1));
		SignerInformation assinante = conferir(pdf, AmbientePdf.assinaturas(pdf).get(0));
		// The signature timestamp is an unsigned attribute, added once the signature value exists,
		// so it is looked up outside the signed attributes.
		assertNotNull(assinante.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
	}

	@Test
	public void padesBBeBT() throws Exception {
		byte[] bb = amb.assinar(Perfil.ETSI_B, AmbientePdf.pdf(1));
		PDSignature assinatura = AmbientePdf.assinaturas(bb).get(0);
		// The ETSI profiles use the CAdES detached SubFilter rather than a plain PKCS#7 form.
		assertEquals("ETSI.CAdES.detached", assinatura.getSubFilter());
		SignerInformation assinante = conferir(bb, assinatura);
		// signing-certificate-v2 binds the hash of the signer certificate into the signed
		// attributes, which PAdES baseline requires.
		assertNotNull(assinante.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
		// PAdES baseline forbids the signing-time signed attribute, so its absence is asserted
		// rather than its value.
		assertNull(assinante.getSignedAttributes().get(PKCSObjectIdentifiers.pkcs_9_at_signingTime));

		// B-T adds a signature timestamp on top of B-B, so the same unsigned attribute checked for
		// CARIMBO must be present.
		byte[] bt = amb.assinar(Perfil.ETSI_T, AmbientePdf.pdf(1));
		SignerInformation carimbado = conferir(bt, AmbientePdf.assinaturas(bt).get(0));
		assertNotNull(carimbado.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
	}

	@Test
	public void seloVisivelComImagemETextoNaUltimaPaginaNaBorda() throws Exception {
		// A blank 60x30 RGB image encoded as PNG supplies the seal picture; only the fact that the
		// appearance draws an image is asserted, not its pixels.
		BufferedImage imagem = new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(imagem, "png", png);
		ConfiguracaoTexto texto = new ConfiguracaoTexto();
		texto.setIncluirCN(true);
		texto.setIncluirCPF(true);
		texto.setIncluirEmail(true);
		ConfiguracaoImagem imagemConf = new ConfiguracaoImagem();
		imagemConf.setImagem(new ByteArrayInputStream(png.toByteArray()));
		imagemConf.setAlturaLarguraMilimetros(30, 80);
		imagemConf.setPaginaImagem(PaginaImagem.ULTIMA);
		imagemConf.setPosicaoImagem(PosicaoImagem.INFERIOR_DIREITO);
		// The right-edge anchoring and the 90-degree clockwise rotation are what the upper-right-x
		// check further down depends on.
		imagemConf.setPosicaoBorda(PosicaoBorda.BORDA_DIREITA);
		imagemConf.setRotacaoImagem(RotacaoImagemBorda.HORARIO_90_GRAUS);
		imagemConf.setConfiguracaoTexto(texto);
		ConfiguracaoDocumento documento = new ConfiguracaoDocumento();
		documento.setConfiguracaoImagemAssinatura(imagemConf);
		// This name must come back as the partial name of the only signature field in the output.
		documento.setCampoAssinatura("seloTeste_1");
		// Three pages make ULTIMA differ from the first page, so the first page must end up with
		// no annotations at all.
		ContextoAssinaturaPDF contexto = amb.contexto(Perfil.BASICA, AmbientePdf.pdf(3));
		contexto.addConfiguracaoDocumento(documento);
		// assinar returns a list of streams; this context yields a single signed PDF, read from
		// index 0.
		byte[] pdf = amb.assinador().assinar(contexto).get(0).readAllBytes();

		conferir(pdf, AmbientePdf.assinaturas(pdf).get(0));
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertEquals(1, doc.getSignatureFields().size());
			assertEquals("seloTeste_1", doc.getSignatureFields().get(0).getPartialName());
			assertTrue(doc.getPage(0).getAnnotations().isEmpty());
			PDPage ultima = doc.getPage(2);
			PDAnnotation selo = ultima.getAnnotations().get(0);
			PDRectangle rect = selo.getRectangle();
			assertTrue(rect.getWidth() > 0 && rect.getHeight() > 0);
			// borda direita: o selo encosta na margem direita da pagina
			assertTrue(rect.getUpperRightX() > ultima.getMediaBox().getWidth() - 20);
			// ISO-8859-1 maps each byte to one char, so the raw content stream can be searched for
			// operators without decoding errors.
			String aparencia = new String(selo.getAppearance().getNormalAppearance().getAppearanceStream().getContentStream().toByteArray(), "ISO-8859-1");
			// "Do" is the PDF operator that paints an XObject, here the seal image placed inside
			// the appearance stream.
			assertTrue(aparencia.contains("Do"));
		}
	}

	/** Duas etapas: hashes a assinar, assinatura PKCS#1 fora do SDK, finalizacao com os blocos. */
	@Test
	public void duasEtapasPeloAssinadorFramework() throws Exception {
		AssinadorFramework framework = new AssinadorFramework(amb.contextoAssinador());
		ContextoAssinaturaPDF contexto = amb.contexto(Perfil.BASICA, AmbientePdf.pdf(2));
		// The first step returns the bytes each document needs signed; one input PDF gives exactly
		// one entry.
		List<byte[]> aAssinar = framework.inicializarAssinatura(contexto);
		assertEquals(1, aAssinar.size());
		List<byte[]> blocos = new ArrayList<byte[]>();
		for (byte[] dados : aAssinar) {
			// SHA256withRSA hashes the data itself, so the raw bytes from the first step, not a
			// digest of them, are passed to update.
			Signature assinatura = Signature.getInstance("SHA256withRSA");
			assinatura.initSign(amb.signatario.getChavePrivada());
			assinatura.update(dados);
			blocos.add(assinatura.sign());
		}
		// The blocks must be set on the same context object used in the first step, because
		// finalizarAssinatura reads them from it.
		contexto.setBlocosDeAssinaturas(blocos);
		byte[] pdf = framework.finalizarAssinatura(contexto).get(0).readAllBytes();
		SignerInformation assinante = conferir(pdf, AmbientePdf.assinaturas(pdf).get(0));
		// Equal digests show that the bytes signed in step one are exactly the signed attributes
		// embedded in the final CMS, so finalization did not rebuild them.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(aAssinar.get(0)),
				MessageDigest.getInstance("SHA-256").digest(assinante.getEncodedSignedAttributes()));
		try (PDDocument doc = PDDocument.load(pdf)) {
			// Text from the second page survives finalization, showing the whole two-page content
			// was kept.
			assertTrue(new PDFTextStripper().getText(doc).contains("pagina 2"));
		}
	}

	/**
	 * Produces a raw RSA PKCS#1 v1.5 signature over dados with the signatory key, the form in
	 * which a block is handed to finalizarAssinatura.
	 */
	private static byte[] blocoPkcs1(byte[] dados) throws Exception {
		Signature assinatura = Signature.getInstance("SHA256withRSA");
		assinatura.initSign(amb.signatario.getChavePrivada());
		assinatura.update(dados);
		return assinatura.sign();
	}

	/**
	 * Reads a DER policy from the test classpath under static/politicas; if the resource is
	 * missing, in is null and readAllBytes throws NullPointerException.
	 */
	private static PoliticaAssinaturaPAdES politica(String arquivo) throws Exception {
		byte[] der;
		try (java.io.InputStream in = AssinaturaPdfTest.class.getClassLoader().getResourceAsStream("static/politicas/" + arquivo)) {
			der = in.readAllBytes();
		}
		PoliticaAssinaturaPAdES politica = new PoliticaAssinaturaPAdES(der);
		// como o servico (hub.pades.politica.*.url)
		politica.setUrlPolitica("http://politicas.icpbrasil.gov.br/" + arquivo);
		return politica;
	}

	/** ICP-Brasil AD-RT pelo caminho do servico: politica publicada, duas etapas, carimbadora so na finalizacao. */
	@Test
	public void padesAdrtEmDuasEtapasComPoliticaPublicada() throws Exception {
		ContextoAssinaturaPDF contexto = amb.contexto(Perfil.ADRT, AmbientePdf.pdf(1));
		contexto.setPoliticaAssinatura(politica("PA_PAdES_AD_RT_v1_1.der"));
		// The first step uses a framework without a service context, so no timestamper is
		// configured until the second instance built from servico.
		List<byte[]> aAssinar = new AssinadorFramework().inicializarAssinatura(contexto);
		contexto.setBlocosDeAssinaturas(java.util.Collections.singletonList(blocoPkcs1(aAssinar.get(0))));
		br.com.seldetra.signer.base.assinatura.ContextoAssinador servico = new br.com.seldetra.signer.base.assinatura.ContextoAssinador();
		br.com.seldetra.ts.protocolos.CarimbadorHTTP carimbador = new br.com.seldetra.ts.protocolos.CarimbadorHTTP();
		carimbador.setServidor(amb.urlTsa);
		// A single HTTP timestamper pointed at the test server address; finalization uses it for
		// the AD-RT signature timestamp.
		servico.setCarimbadoras(new java.util.HashSet<br.com.seldetra.ts.base.Carimbador>(java.util.Collections.singleton(carimbador)));
		byte[] pdf = new AssinadorFramework(servico).finalizarAssinatura(contexto).get(0).readAllBytes();

		PDSignature assinatura = AmbientePdf.assinaturas(pdf).get(0);
		// This policy-based profile writes PBAD.PAdES as SubFilter instead of the ETSI value.
		assertEquals("PBAD.PAdES", assinatura.getSubFilter());
		SignerInformation assinante = conferir(pdf, assinatura);
		// The policy identifier is read from the first value of the signed sigPolicyId attribute
		// and compared with the expected OID.
		org.bouncycastle.asn1.esf.SignaturePolicyId id = org.bouncycastle.asn1.esf.SignaturePolicyIdentifier.getInstance(
				assinante.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_ets_sigPolicyId).getAttrValues().getObjectAt(0)).getSignaturePolicyId();
		assertEquals("2.16.76.1.7.1.12.1.1", id.getSigPolicyId().getId());
		assertNotNull(assinante.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
	}

	/**
	 * A LPA PAdES publicada venceu em 2024-01-21: o assinador de uma etapa a exige para AD-RB, e o AD-RA a exige para o
	 * artefato da LPA; ambos recusam.
	 */
	@Test
	public void lpaVencidaRecusaAdrbEAdra() throws Exception {
		try {
			// One-step AD-RB signing fails immediately and carries the expired-list key directly
			// on the ExcecaoPDF.
			amb.assinar(Perfil.ADRB, AmbientePdf.pdf(1));
			fail();
		} catch (ExcecaoPDF e) {
			assertEquals("excecao.signer.lpa.expirada", e.getChave());
		}
		ContextoAssinaturaPDF contexto = amb.contexto(Perfil.ADRA, AmbientePdf.pdf(1));
		contexto.setPoliticaAssinatura(politica("PA_PAdES_AD_RA_v1_2.der"));
		AssinadorFramework framework = new AssinadorFramework(amb.contextoAssinador());
		// For AD-RA initialization still succeeds and a block is produced; the failure appears
		// only in finalizarAssinatura.
		contexto.setBlocosDeAssinaturas(java.util.Collections.singletonList(blocoPkcs1(framework.inicializarAssinatura(contexto).get(0))));
		try {
			framework.finalizarAssinatura(contexto);
			fail();
		} catch (ExcecaoPDF e) {
			// Here the list error is wrapped, so the loop walks getCause to the innermost
			// throwable; the cast throws ClassCastException if that throwable is not an
			// ExcecaoLPA.
			Throwable causa = e;
			while (causa.getCause() != null) {
				causa = causa.getCause();
			}
			assertEquals("excecao.signer.lpa.expirada", ((br.com.seldetra.signer.base.lpa.excecoes.ExcecaoLPA) causa).getChave());
		}
	}

	@Test
	public void contraAssinaturaRecusada() throws Exception {
		ContextoAssinaturaPDF contexto = amb.contexto(Perfil.BASICA, AmbientePdf.pdf(1));
		// Counter-signature is rejected already in the first step, before any bytes to sign are
		// returned.
		contexto.setTipoOperacao(TipoOperacao.Contra_Assinatura);
		try {
			new AssinadorFramework(amb.contextoAssinador()).inicializarAssinatura(contexto);
			fail();
		} catch (ExcecaoPDF e) {
			assertEquals("excecao.signer.pdf.operacao.invalida", e.getChave());
		}
	}

	@Test
	public void documentoQueNaoEPdfERecusado() throws Exception {
		try {
			// Only the key prefix is fixed, so any PDF-module error key passes, and the key is
			// also used as the assertion message.
			amb.assinar(Perfil.BASICA, "nao sou um pdf".getBytes());
			fail();
		} catch (ExcecaoPDF e) {
			assertTrue(e.getChave(), e.getChave().startsWith("excecao.signer.pdf"));
		}
	}
}
