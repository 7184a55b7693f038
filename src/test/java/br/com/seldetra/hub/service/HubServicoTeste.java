package br.com.seldetra.hub.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.seldetra.hub.HubSdkApplication;
import br.com.seldetra.teste.PkiTeste;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.runner.RunWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.kms.ServidorKMS;

/**
 * Contexto Spring do HUB-SDK para os testes dos serviços (atrás da verificação de licença, como os controladores os
 * chamam): um assinante da PKI de teste, o mesmo assinante num PKCS#12 do gerenciador de certificados e no KMS de
 * teste (stubs/kms). O contexto é o mesmo para todas as subclasses.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = HubSdkApplication.class)
@ContextConfiguration(initializers = HubServicoTeste.Configuracao.class)
public abstract class HubServicoTeste {

	protected static final String CPF = "12345678909";
	protected static final String UUID_KMS = "0b7f3c52-1d2e-4a6b-9c8d-7e6f5a4b3c2d";
	protected static final String AUTH_TOKEN = "token-de-teste";
	protected static final String SENHA_BASE64 = Base64.getEncoder().encodeToString(PkiTeste.SENHA.getBytes(StandardCharsets.UTF_8));

	protected static final PkiTeste.Entidade ASSINANTE;
	private static final File PKCS12;
	private static final ServidorKMS KMS;

	static {
		try {
			ASSINANTE = new PkiTeste().emitirPessoa("Fulano de Tal", CPF, "fulano@teste.br");
			PKCS12 = File.createTempFile("hub-assinante", ".p12");
			PKCS12.deleteOnExit();
			PkiTeste.gravarPkcs12(PKCS12, UUID_KMS, ASSINANTE, PkiTeste.SENHA);
			KMS = new ServidorKMS(0, PKCS12.getAbsolutePath(), PkiTeste.SENHA);
			KMS.iniciar();
			Runtime.getRuntime().addShutdownHook(new Thread(KMS::parar));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static class Configuracao implements ApplicationContextInitializer<ConfigurableApplicationContext> {
		@Override
		public void initialize(ConfigurableApplicationContext contexto) {
			TestPropertyValues.of("kms.url=http://127.0.0.1:" + KMS.getPorta() + "/kms", "pkcs12.certificados[0].signatario=" + CPF,
					"pkcs12.certificados[0].diretorio=" + PKCS12.getAbsolutePath()).applyTo(contexto);
		}
	}

	protected static String certificadoBase64() throws Exception {
		return Base64.getEncoder().encodeToString(ASSINANTE.certificado.getEncoded());
	}

	/** O que o cliente faz entre inicializar e finalizar: assina o dado inicializado com a chave do assinante. */
	protected static byte[] cifrar(byte[] dadoInicializado) throws Exception {
		PrivateKey chave = ASSINANTE.getChavePrivada();
		Signature rsa = Signature.getInstance("SHA256withRSA");
		rsa.initSign(chave);
		rsa.update(dadoInicializado);
		return rsa.sign();
	}

	protected static byte[] pdf() throws Exception {
		try (PDDocument documento = new PDDocument(); ByteArrayOutputStream saida = new ByteArrayOutputStream()) {
			documento.addPage(new PDPage());
			documento.save(saida);
			return saida.toByteArray();
		}
	}

	protected static List<InputStream> streams(byte[]... conteudos) {
		List<InputStream> lista = new ArrayList<InputStream>();
		for (byte[] conteudo : conteudos) {
			lista.add(new ByteArrayInputStream(conteudo));
		}
		return lista;
	}

	/**
	 * Verifica cada assinante da CMS com o certificado do assinante; com o conteúdo informado (destacada), o
	 * messageDigest tem de ser o dele. Devolve a CMS.
	 */
	protected static CMSSignedData verificarCms(byte[] cms, byte[] conteudo) throws Exception {
		CMSSignedData assinatura = conteudo == null ? new CMSSignedData(cms) : new CMSSignedData(new CMSProcessableByteArray(conteudo), cms);
		Collection<SignerInformation> assinantes = assinatura.getSignerInfos().getSigners();
		assertTrue(!assinantes.isEmpty());
		for (SignerInformation assinante : assinantes) {
			assertTrue(assinante.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(ASSINANTE.certificado)));
		}
		return assinatura;
	}

	/** Verifica a única assinatura do PDF sobre o intervalo de bytes assinado. */
	protected static void verificarPdf(byte[] pdfAssinado) throws Exception {
		try (PDDocument documento = PDDocument.load(pdfAssinado)) {
			List<PDSignature> assinaturas = documento.getSignatureDictionaries();
			assertEquals(1, assinaturas.size());
			PDSignature assinatura = assinaturas.get(0);
			verificarCms(assinatura.getContents(pdfAssinado), assinatura.getSignedContent(pdfAssinado));
		}
	}

	/** Valida a assinatura XMLDSig (referências e valor) com a chave pública do assinante. */
	protected static void verificarXml(byte[] xmlAssinado) throws Exception {
		DocumentBuilderFactory fabrica = DocumentBuilderFactory.newInstance();
		fabrica.setNamespaceAware(true);
		Document documento = fabrica.newDocumentBuilder().parse(new ByteArrayInputStream(xmlAssinado));
		NodeList assinaturas = documento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		assertEquals(1, assinaturas.getLength());
		marcarIds(documento.getDocumentElement());
		DOMValidateContext contexto = new DOMValidateContext(ASSINANTE.certificado.getPublicKey(), assinaturas.item(0));
		XMLSignature assinatura = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
		assertTrue(assinatura.validate(contexto));
	}

	private static void marcarIds(Element elemento) {
		for (String nome : new String[] { "Id", "ID", "id" }) {
			if (elemento.hasAttribute(nome)) {
				elemento.setIdAttribute(nome, true);
			}
		}
		NodeList filhos = elemento.getChildNodes();
		for (int i = 0; i < filhos.getLength(); i++) {
			if (filhos.item(i) instanceof Element) {
				marcarIds((Element) filhos.item(i));
			}
		}
	}

	protected static byte[] ler(InputStream in) throws Exception {
		return IOUtils.toByteArray(in);
	}

	protected static X509Certificate certificado() {
		return ASSINANTE.certificado;
	}
}
