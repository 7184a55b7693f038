/*
 * Covers verification of signed PDFs and CAdES objects, and completion of existing signatures with
 * document timestamps, DSS entries and OCSP data. Most tests sign through the shared AmbientePdf,
 * pass the bytes to amb.verificar and inspect each StatusAssinaturaAbstract through the status
 * helper; negative cases flip a byte either inside the signed range or in the timestamp held
 * within /Contents. Lower-level tests build CMS objects with cades, which signs the fixed content
 * "conteudo" with a test entity and its chain, and feed them to the CAdES verifiers, completers
 * and DSS generator, or build an ECDSA-signed PDF by hand with PDFBox.
 */
package br.com.seldetra.signer.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.comuns.status.enums.TipoDataReferenciaEnum;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.cms.util.CMSUtil;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.CompletadorAssinaturaEtsi;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.DadosCMS;
import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.VerificadorCadesLpa;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.CompletadorAssinaturaCms;
import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.VerificadorAssinaturaBasico;
import br.com.seldetra.signer.pdf.assinatura.Completador;
import br.com.seldetra.signer.pdf.assinatura.atributos.ContextoGeracao;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoOCSPs;
import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.ocsp.RespostaOCSP;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextField;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Verificacao ({@code pdf.verificacao.Verificador}) e complementacao ({@code pdf.assinatura.Completador}) de PDFs
 * assinados.
 */
public class VerificacaoCompletadorPdfTest {

	private static AmbientePdf amb;

	@BeforeClass
	public static void iniciar() throws Exception {
		amb = new AmbientePdf();
	}

	@AfterClass
	public static void parar() {
		amb.close();
	}

	/**
	 * Returns the verification result of the signature at index i; the cast fails if the list
	 * holds an element of another type.
	 */
	private static StatusVerificacaoEnum status(StatusVerificacao s, int i) {
		return ((StatusAssinaturaAbstract) s.getStatusAssinaturas().get(i)).getStatusVerificacao();
	}

	@Test
	public void assinaturaValida() throws Exception {
		// CADEIA leva a cadeia do signatario no documento (DSS), que o verificador usa sem acesso externo
		StatusVerificacao s = amb.verificar(amb.assinar(Perfil.CADEIA, AmbientePdf.pdf(1)));
		assertEquals(1, s.getStatusAssinaturas().size());
		// The error list is the assertion message, so a failure shows why the signature was not
		// VALIDO.
		assertEquals(String.valueOf(((StatusAssinaturaAbstract) s.getStatusAssinaturas().get(0)).getListaErros()), StatusVerificacaoEnum.VALIDO, status(s, 0));
		assertNotNull(((StatusAssinaturaAbstract) s.getStatusAssinaturas().get(0)).getCertificadoSignatario());
	}

	/**
	 * B-LT e B-LTA levam a cadeia e as LCRs ao DSS e se verificam sem acesso externo; B-T nao as leva, e sem AIA nos
	 * certificados de teste a cadeia fica incompleta.
	 */
	@Test
	public void padesLtELtaLevamCadeiaELcrsAoDss() throws Exception {
		for (Perfil perfil : new Perfil[] { Perfil.ETSI_LT, Perfil.ETSI_LTA }) {
			byte[] pdf = amb.assinar(perfil, AmbientePdf.pdf(1));
			try (PDDocument doc = PDDocument.load(pdf)) {
				org.apache.pdfbox.cos.COSDictionary dss = (org.apache.pdfbox.cos.COSDictionary) doc.getDocumentCatalog().getCOSObject().getDictionaryObject("DSS");
				// The counts are exact, so a missing or extra certificate or CRL in the DSS fails
				// the test.
				assertEquals(2, ((org.apache.pdfbox.cos.COSArray) dss.getDictionaryObject("Certs")).size());
				assertEquals(2, ((org.apache.pdfbox.cos.COSArray) dss.getDictionaryObject("CRLs")).size());
			}
			StatusAssinaturaAbstract assinatura = (StatusAssinaturaAbstract) amb.verificar(pdf).getStatusAssinaturas().get(0);
			// The chain must validate from the DSS alone, and the profile name prefixes the
			// message to tell the two loop runs apart.
			assertEquals(perfil + " " + assinatura.getListaErros(), StatusVerificacaoEnum.VALIDO, assinatura.getStatusCadeiaAssinatura().getStatusVerificacao());
			assertTrue(assinatura.getListaErros().isEmpty());
		}
		StatusAssinaturaAbstract bt = (StatusAssinaturaAbstract) amb.verificar(amb.assinar(Perfil.ETSI_T, AmbientePdf.pdf(1))).getStatusAssinaturas().get(0);
		assertEquals(StatusVerificacaoEnum.INVALIDO, bt.getStatusVerificacao());
		// Without a chain in the document, chain building stops early and the first chain error is
		// the incomplete-chain key.
		assertEquals("erro.cadeia.incompleta", bt.getStatusCadeiaAssinatura().getListaErros().get(0).getChave());
	}

	/** A politica padrao configurada chega tambem ao verificador CAdES interno (o fluxo nao e lido duas vezes). */
	@Test
	public void politicaPadraoConfigurada() throws Exception {
		// Only requires that loading the default policy from an open stream completes without
		// exception; try-with-resources closes the stream afterwards.
		try (java.io.InputStream politica = getClass().getClassLoader().getResourceAsStream("static/politicas/PA_AD_RB_v2_3.der")) {
			new br.com.seldetra.signer.pdf.verificacao.framework.VerificadorFramework().setPoliticaAssinaturaPadrao(politica);
		}
	}

	@Test
	public void umByteAlteradoNoIntervaloAssinadoEInvalido() throws Exception {
		byte[] pdf = amb.assinar(Perfil.BASICA, AmbientePdf.pdf(1));
		int[] intervalo = AmbientePdf.assinaturas(pdf).get(0).getByteRange();
		// intervalo[1] is the length of the first segment, so its midpoint lies inside the signed
		// bytes; with a length of 4000, bit 0 of byte 2000 is flipped, which must give
		// INVALIDO_NAO_INTEGRO rather than plain INVALIDO.
		pdf[intervalo[1] / 2] ^= 0x01;
		assertEquals(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO, status(amb.verificar(pdf), 0));
	}

	@Test
	public void cadaUmaDeVariasAssinaturasEReportada() throws Exception {
		byte[] uma = amb.assinar(Perfil.BASICA, AmbientePdf.pdf(2));
		// The second signature is added over the already signed bytes, and both signatures must be
		// reported and valid.
		byte[] duas = amb.assinar(Perfil.CADEIA, uma);
		StatusVerificacao s = amb.verificar(duas);
		assertEquals(2, s.getStatusAssinaturas().size());
		assertEquals(StatusVerificacaoEnum.VALIDO, status(s, 0));
		assertEquals(StatusVerificacaoEnum.VALIDO, status(s, 1));
	}

	@Test
	public void carimboDeDocumento() throws Exception {
		byte[] assinado = amb.assinar(Perfil.BASICA, AmbientePdf.pdf(1));
		// The document timestamp is appended as a second signature dictionary after the existing
		// one.
		byte[] carimbado = new Completador(amb.contextoAssinador())
				.adicionarCarimboDeDocumento(new ByteArrayInputStream(assinado), AlgoritmoHash.SHA256).readAllBytes();
		List<PDSignature> assinaturas = AmbientePdf.assinaturas(carimbado);
		assertEquals(2, assinaturas.size());
		PDSignature carimbo = assinaturas.get(1);
		// ETSI.RFC3161 marks a document timestamp rather than a CMS signature.
		assertEquals("ETSI.RFC3161", carimbo.getSubFilter());
		// As the last revision written, the timestamp's ByteRange reaches the end of the file.
		assertEquals(carimbado.length, carimbo.getByteRange()[2] + carimbo.getByteRange()[3]);
	}

	@Test
	public void completarAdicionaDss() throws Exception {
		byte[] assinado = amb.assinar(Perfil.ETSI_B, AmbientePdf.pdf(1));
		// completarAssinatura returns a new revision whose catalog must carry a DSS.
		byte[] completo = new Completador(amb.contextoAssinador()).completarAssinatura(new ByteArrayInputStream(assinado)).readAllBytes();
		try (PDDocument doc = PDDocument.load(completo)) {
			assertNotNull(doc.getDocumentCatalog().getCOSObject().getDictionaryObject("DSS"));
		}
		StatusVerificacao s = amb.verificar(completo);
		StatusAssinaturaAbstract assinatura = (StatusAssinaturaAbstract) s.getStatusAssinaturas().get(0);
		// a LPA PAdES publicada venceu (2024-01-21): o verificador nao a aceita e so alerta; a cadeia do DSS vale
		assertEquals(String.valueOf(assinatura.getListaErros()), StatusVerificacaoEnum.VALIDO_COM_ALERTA, status(s, 0));
		// The first alert records the failure to obtain the list, and the exception it wraps holds
		// the expired-list key.
		assertEquals("alerta.assinatura.lpa.obter", assinatura.getListaAlertas().get(0).getChave());
		assertEquals("excecao.signer.lpa.expirada", ((br.com.seldetra.signer.base.lpa.excecoes.ExcecaoLPA) assinatura.getListaAlertas().get(0).getExcecao()).getChave());
		assertEquals(StatusVerificacaoEnum.VALIDO, assinatura.getStatusCadeiaAssinatura().getStatusVerificacao());
	}

	/** Um campo de texto antes do campo assinado nao e tomado pela assinatura. */
	@Test
	public void completarComCampoDeTexto() throws Exception {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// The form and its unsigned text field are saved before signing, so signing adds its field
		// to an AcroForm that already has one.
		try (PDDocument doc = PDDocument.load(AmbientePdf.pdf(1))) {
			PDAcroForm formulario = new PDAcroForm(doc);
			doc.getDocumentCatalog().setAcroForm(formulario);
			PDTextField campo = new PDTextField(formulario);
			campo.setPartialName("nome");
			formulario.getFields().add(campo);
			doc.save(saida);
		}
		byte[] assinado = amb.assinar(Perfil.ETSI_B, saida.toByteArray());
		// Completion must locate the signature field among the other form fields and still add the
		// DSS.
		byte[] completo = new Completador(amb.contextoAssinador()).completarAssinatura(new ByteArrayInputStream(assinado)).readAllBytes();
		try (PDDocument doc = PDDocument.load(completo)) {
			assertNotNull(doc.getDocumentCatalog().getCOSObject().getDictionaryObject("DSS"));
		}
	}

	/**
	 * O carimbo da assinatura (B-LT) aparece no status, verificado, e sua data e a de referencia; sem carimbo a lista fica
	 * vazia; um byte alterado no resumo do carimbo (em /Contents, fora do intervalo assinado) o torna invalido.
	 */
	@Test
	public void carimboDaAssinaturaVerificadoEUsadoComoReferencia() throws Exception {
		// ETSI_LT carries exactly one signature timestamp, which verification reports and uses as
		// its reference time.
		byte[] pdf = amb.assinar(Perfil.ETSI_LT, AmbientePdf.pdf(1));
		StatusAssinaturaAbstract assinatura = (StatusAssinaturaAbstract) amb.verificar(pdf).getStatusAssinaturas().get(0);
		assertEquals(1, assinatura.getStatusCarimbosAssinatura().size());
		StatusCarimbo carimbo = assinatura.getStatusCarimbosAssinatura().get(0);
		assertEquals(String.valueOf(carimbo.getListaErros()), StatusVerificacaoEnum.VALIDO, carimbo.getStatusVerificacao());
		assertEquals(TipoDataReferenciaEnum.CERTIFICADA, assinatura.getTipoDataReferenciaVerificacao());
		// The reference date is the timestamp's own time, not a date declared by the signer.
		assertEquals(carimbo.getCarimbo().getDataCarimbo(), assinatura.getDataReferenciaVerificacao());

		StatusAssinaturaAbstract semCarimbo = (StatusAssinaturaAbstract) amb.verificar(amb.assinar(Perfil.CADEIA, AmbientePdf.pdf(1))).getStatusAssinaturas().get(0);
		assertTrue(semCarimbo.getStatusCarimbosAssinatura().isEmpty());
		// Without a timestamp the reference time is of the declared kind.
		assertEquals(TipoDataReferenciaEnum.DECLARADA, semCarimbo.getTipoDataReferenciaVerificacao());

		// The timestamp's message imprint is searched as uppercase hex in the raw file, since
		// /Contents holds the CMS as hex; it lies outside the ByteRange, so only the timestamp
		// check can see the change.
		int i = new String(pdf, StandardCharsets.ISO_8859_1).indexOf(Hex.toHexString(carimbo.getCarimbo().getTSTInfo().getHash()).toUpperCase());
		assertTrue(i > 0);
		// One hex digit is swapped: '0' becomes '1' and any other digit becomes '0', changing one
		// nibble of the imprint.
		pdf[i] = (byte) (pdf[i] == '0' ? '1' : '0');
		assinatura = (StatusAssinaturaAbstract) amb.verificar(pdf).getStatusAssinaturas().get(0);
		carimbo = assinatura.getStatusCarimbosAssinatura().get(0);
		assertEquals(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO, carimbo.getStatusVerificacao());
		// A timestamp that fails integrity no longer certifies the date, so the reference type
		// falls back to DECLARADA.
		assertEquals(TipoDataReferenciaEnum.DECLARADA, assinatura.getTipoDataReferenciaVerificacao());
	}

	/**
	 * Um CAdES cujo certValues (nao assinado) traz o certificado num OCTET STRING, e nao numa SEQUENCE OF Certificate,
	 * verificado com a cadeia: a coleta dos certificados falha e a assinatura sai invalida, com o erro registrado.
	 */
	@Test
	public void certValuesMalformadoComVerificacaoDaCadeia() throws Exception {
		// Replacing unsigned attributes leaves the signature value untouched, so only the parsing
		// of certValues can fail.
		CMSSignedData cms = new CMSSignedData(cades(amb.signatario, "SHA256withRSA", true));
		SignerInformation assinante = SignerInformation.replaceUnsignedAttributes((SignerInformation) cms.getSignerInfos().getSigners().iterator().next(),
				new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_ets_certValues, new DERSet(new DEROctetString(amb.signatario.certificado.getEncoded())))));
		// replaceSigners returns a new CMSSignedData, hence the reassignment.
		cms = CMSSignedData.replaceSigners(cms, new SignerInformationStore(Collections.singletonList(assinante)));

		VerificadorCadesLpa verificador = new VerificadorCadesLpa();
		// The test root is the only trust anchor given, which makes the verifier validate the
		// chain.
		verificador.setConfiaveis(Arrays.asList(new X509Certificado(amb.pki.raiz.certificado)));
		StatusAssinaturaAbstract assinatura = (StatusAssinaturaAbstract) verificador.verificarAssinatura(
				new CMSUtil().getFileHandler(new ByteArrayInputStream(cms.getEncoded()))).getStatusAssinaturas().get(0);
		assertEquals(StatusVerificacaoEnum.INVALIDO, assinatura.getStatusVerificacao());
		// The key list is checked rather than the status alone, since INVALIDO could also come
		// from other errors.
		assertTrue(String.valueOf(assinatura.getListaErros()), assinatura.getRetornoErros().getListaDeChaves().contains("erro.assinatura.invalida.estrutura"));
	}

	/** Uma assinatura ECDSA (chave de curva eliptica) integra nao e dada como de estrutura invalida. */
	@Test
	public void assinaturaEcdsaIntegra() throws Exception {
		// A 256-bit EC key is certified by the test AC with an RSA signature, so only the leaf of
		// the chain uses ECDSA.
		KeyPairGenerator gerador = KeyPairGenerator.getInstance("EC");
		gerador.initialize(256);
		KeyPair chaves = gerador.generateKeyPair();
		long agora = System.currentTimeMillis();
		// Validity runs one day (86400000 ms) either side of now, and the serial is the current
		// time in milliseconds.
		X509Certificate certificado = new JcaX509CertificateConverter().getCertificate(
				new JcaX509v3CertificateBuilder(amb.pki.ac.certificado, BigInteger.valueOf(agora),
						new Date(agora - 86400000L), new Date(agora + 86400000L),
						new X500Principal("CN=Fulano EC,O=ICP-Teste,C=BR"), chaves.getPublic())
						.addExtension(Extension.keyUsage, true, new KeyUsage(
								KeyUsage.digitalSignature | KeyUsage.nonRepudiation))
						.build(new JcaContentSignerBuilder("SHA256withRSA").build(amb.pki.ac.getChavePrivada())));
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		try (PDDocument doc = PDDocument.load(AmbientePdf.pdf(1))) {
			PDSignature assinatura = new PDSignature();
			assinatura.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			assinatura.setSubFilter(COSName.getPDFName("ETSI.CAdES.detached"));
			assinatura.setSignDate(Calendar.getInstance());
			// PDFBox calls this lambda with the bytes covered by the ByteRange and writes the
			// returned detached CMS into /Contents.
			doc.addSignature(assinatura, conteudo -> {
				try {
					CMSSignedDataGenerator gerCms = new CMSSignedDataGenerator();
					gerCms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
							new JcaDigestCalculatorProviderBuilder().build())
							.build(new JcaContentSignerBuilder("SHA256withECDSA").build(chaves.getPrivate()), certificado));
					gerCms.addCertificates(new JcaCertStore(Arrays.asList(certificado, amb.pki.ac.certificado, amb.pki.raiz.certificado)));
					// false keeps the content out of the CMS, as the detached SubFilter requires.
					return gerCms.generate(new CMSProcessableByteArray(conteudo.readAllBytes()), false).getEncoded();
				} catch (Exception e) {
					// Checked exceptions are wrapped in IOException, the only checked type the
					// signing callback may throw.
					throw new IOException(e);
				}
			});
			// saveIncremental runs the signing callback and writes the signed revision to saida.
			doc.saveIncremental(saida);
		}
		StatusAssinaturaAbstract assinatura = (StatusAssinaturaAbstract) amb.verificar(saida.toByteArray()).getStatusAssinaturas().get(0);
		// Chain errors are tolerated here; only a structure error or an integrity failure would
		// show that the ECDSA signature was misread.
		for (Object erro : assinatura.getListaErros()) {
			assertTrue(String.valueOf(assinatura.getListaErros()), !String.valueOf(erro).contains("erro.assinatura.invalida.estrutura"));
		}
		assertTrue(String.valueOf(assinatura.getListaErros()), assinatura.getStatusVerificacao() != StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
	}

	/** Um CAdES ECDSA verificado pelo hash do conteudo (como o verificador PDF basico o faz) tem os erros da verificacao com o original. */
	@Test
	public void cadesEcdsaVerificadoPorHash() throws Exception {
		byte[] conteudo = "conteudo".getBytes(StandardCharsets.UTF_8);
		// A detached ECDSA CAdES over "conteudo", signed by a fresh EC entity of the test PKI.
		byte[] cades = cades(amb.pki.emitirEC("Fulano EC"), "SHA256withECDSA", false);
		CMSUtil util = new CMSUtil();
		StatusAssinaturaAbstract comOriginal = (StatusAssinaturaAbstract) new VerificadorAssinaturaBasico().verificarAssinaturaComOriginal(
				util.getFileHandler(new ByteArrayInputStream(cades)), util.getFileHandler(new ByteArrayInputStream(conteudo))).getStatusAssinaturas().get(0);
		// The hash path receives the SHA-256 of the same content, so both paths see identical data
		// and must report identical error keys.
		StatusAssinaturaAbstract porHash = (StatusAssinaturaAbstract) new VerificadorAssinaturaBasico().verificarAssinaturaComHashes(
				util.getFileHandler(new ByteArrayInputStream(cades)), Collections.singletonList(java.security.MessageDigest.getInstance("SHA-256").digest(conteudo))).getStatusAssinaturas().get(0);
		// sem confiaveis nem LCR, os mesmos erros de cadeia nas duas, e nenhum outro
		assertEquals(comOriginal.getRetornoErros().getListaDeChaves(), porHash.getRetornoErros().getListaDeChaves());
	}

	/** Resposta OCSP (bem-sucedida) da AC de teste para o certificado do signatario. */
	private static RespostaOCSP respostaOcsp() throws Exception {
		// Builds an OCSP response from the test AC about the signatory's serial number and parses
		// it into a RespostaOCSP.
		return new RespostaOCSP(new ByteArrayInputStream(amb.pki.respostaOcsp(amb.pki.ac, amb.signatario.certificado.getSerialNumber())));
	}

	/** CAdES do conteudo "conteudo" assinado pela entidade, com a cadeia dela. */
	private static byte[] cades(PkiTeste.Entidade assinante, String algoritmo, boolean anexado) throws Exception {
		// anexado is passed straight to generate: true embeds "conteudo" in the CMS, false leaves
		// it detached for verification against the original or its hash.
		CMSSignedDataGenerator gerCms = new CMSSignedDataGenerator();
		gerCms.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
				.build(new JcaContentSignerBuilder(algoritmo).build(assinante.getChavePrivada()), assinante.certificado));
		// The entity's whole chain goes into the certificate set, so verifiers can find the signer
		// and its issuers inside the CMS.
		gerCms.addCertificates(new JcaCertStore(Arrays.asList(assinante.cadeia)));
		return gerCms.generate(new CMSProcessableByteArray("conteudo".getBytes(StandardCharsets.UTF_8)), anexado).getEncoded();
	}

	/** O CMS destacado de uma assinatura sem LCRs leva a resposta OCSP acrescentada nas informacoes de revogacao. */
	@Test
	public void cmsDestacadoSemLcrsLevaOcsp() throws Exception {
		byte[] pdf = amb.assinar(Perfil.BASICA, AmbientePdf.pdf(1));
		// getContents takes the CMS bytes of the signature out of the signed PDF.
		DadosCMS dados = new DadosCMS(new ByteArrayInputStream(AmbientePdf.assinaturas(pdf).get(0).getContents(pdf)), true);
		dados.addOcspResponse(respostaOcsp());
		CMSSignedData cms = new CMSSignedData(dados.generateDetachedSignature().readAllBytes());
		// getMatches(null) returns every OCSP entry in otherRevocationInfo, and exactly one means
		// the response was added once.
		assertEquals(1, cms.getOtherRevocationInfo(CMSObjectIdentifiers.id_ri_ocsp_response).getMatches(null).size());
	}

	/** Uma resposta OCSP vai ao DSS (OCSPs) como a OCSPResponse completa, nao so a resposta basica. */
	@Test
	public void ocspNoDssEARespostaCompleta() throws Exception {
		RespostaOCSP ocsp = respostaOcsp();
		try (PDDocument doc = new PDDocument()) {
			COSDictionary dss = new COSDictionary();
			// The context receives a new document, an empty DSS dictionary and a set holding only
			// the single OCSP response; the certificate and CRL sets are empty.
			ContextoGeracao contexto = new ContextoGeracao(doc, dss, new COSDictionary(), new HashSet<X509Certificado>(),
					new HashSet<br.com.seldetra.x509.lcr.X509LCR>(), new HashSet<RespostaOCSPBasica>(Collections.singleton(ocsp)), true);
			contexto.setIdentificador(AttributeIds.DSS_OCSPS);
			new GeracaoOCSPs(contexto).gerarAtributoDSS();
			// The first entry of the OCSPs array must be a stream whose decoded content equals the
			// encoded response.
			COSStream fluxo = (COSStream) ((COSArray) dss.getDictionaryObject(AttributeIds.DSS_OCSPS)).getObject(0);
			try (java.io.InputStream conteudo = fluxo.createInputStream()) {
				assertArrayEquals(ocsp.getEncoded(), conteudo.readAllBytes());
			}
		}
	}

	/** O completador CAdES (ETSI) acrescenta o carimbo do tempo de assinatura a um CAdES sem carimbo. */
	@Test
	public void completadorEtsiAcrescentaCarimboAoCades() throws Exception {
		byte[] cades = cades(amb.signatario, "SHA256withRSA", true);
		// The ETSI completer reads the attached CAdES and returns it with a signature timestamp on
		// its signer.
		byte[] completo = new CompletadorAssinaturaEtsi(amb.contextoAssinador()).adicionarCarimboDeAssinatura(new ByteArrayInputStream(cades)).readAllBytes();
		SignerInformation assinante = (SignerInformation) new CMSSignedData(completo).getSignerInfos().getSigners().iterator().next();
		assertNotNull(assinante.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
	}

	/** O completador CMS acha o certificado do signatario (emissor e serie) e acrescenta o carimbo de assinatura. */
	@Test
	public void completadorCmsAcrescentaCarimboAoCades() throws Exception {
		byte[] cades = cades(amb.signatario, "SHA256withRSA", true);
		// The same input goes through the CMS completer, which must find the signer certificate
		// before it can timestamp.
		byte[] completo = new CompletadorAssinaturaCms(amb.contextoAssinador()).adicionarCarimboDeAssinatura(new ByteArrayInputStream(cades)).readAllBytes();
		SignerInformation assinante = (SignerInformation) new CMSSignedData(completo).getSignerInfos().getSigners().iterator().next();
		assertNotNull(assinante.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken));
	}
}
