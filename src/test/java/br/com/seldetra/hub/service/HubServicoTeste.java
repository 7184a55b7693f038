package br.com.seldetra.hub.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.seldetra.hub.HubSdkApplication;
import br.com.seldetra.hub.model.AssinaturaInicializada;
import br.com.seldetra.hub.model.AssinaturaPkcs1;
import br.com.seldetra.hub.request.FinalizarAssinaturaPkcs1Request;
import br.com.seldetra.teste.PkiTeste;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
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
import stubs.tsa.ServidorCarimbo;

/**
 * Contexto Spring do HUB-SDK para os testes dos serviços (atrás da verificação de licença, como os controladores os
 * chamam): um assinante da PKI de teste, o mesmo assinante num PKCS#12 do gerenciador de certificados e no KMS de
 * teste (stubs/kms), e o servidor de carimbo do tempo de teste (stubs/tsa). O contexto é o mesmo para todas as subclasses.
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
	protected static final PkiTeste.Entidade TSA;
	private static final File PKCS12;
	private static final ServidorKMS KMS;
	private static final ServidorCarimbo CARIMBO;
	private static final int PORTA_CARIMBO;

	static {
		try {
			PkiTeste pki = new PkiTeste();
			ASSINANTE = pki.emitirPessoa("Fulano de Tal", CPF, "fulano@teste.br");
			TSA = pki.emitirTSA("Carimbo do Tempo de Teste");
			CARIMBO = new ServidorCarimbo(TSA.getChavePrivada(), TSA.cadeia, null);
			PORTA_CARIMBO = CARIMBO.iniciarHttp("127.0.0.1", 0);
			PKCS12 = File.createTempFile("hub-assinante", ".p12");
			PKCS12.deleteOnExit();
			gravarPkcs12Legado(PKCS12, UUID_KMS, ASSINANTE, PkiTeste.SENHA);
			KMS = new ServidorKMS(0, PKCS12.getAbsolutePath(), PkiTeste.SENHA);
			KMS.iniciar();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				KMS.parar();
				CARIMBO.parar();
			}));
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static class Configuracao implements ApplicationContextInitializer<ConfigurableApplicationContext> {
		@Override
		public void initialize(ConfigurableApplicationContext contexto) {
			TestPropertyValues.of("kms.url=http://127.0.0.1:" + KMS.getPorta() + "/kms", "pkcs12.certificados[0].signatario=" + CPF,
					"pkcs12.certificados[0].diretorio=" + PKCS12.getAbsolutePath(), "pdde.url=http://127.0.0.1:" + PORTA_CARIMBO + "/tsa",
					"pdde.probe=http://127.0.0.1:" + PORTA_CARIMBO + "/health").applyTo(contexto);
		}
	}

	/**
	 * Grava o PKCS#12 com o provedor BC (3DES/SHA-1): o hub abre o PKCS#12 do signatário com o BC 1.50, que não lê o
	 * formato padrão do JDK 17 (PBES2 com HMAC-SHA256).
	 */
	public static File gravarPkcs12Legado(File arquivo, String alias, PkiTeste.Entidade entidade, String senha) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		ks.load(null, null);
		ks.setKeyEntry(alias, entidade.getChavePrivada(), senha.toCharArray(), entidade.cadeia);
		try (OutputStream saida = new FileOutputStream(arquivo)) {
			ks.store(saida, senha.toCharArray());
		}
		return arquivo;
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

	/** Pedido de finalização (dados em base64) com o dado inicializado cifrado pelo assinante. */
	protected static FinalizarAssinaturaPkcs1Request finalizar(String nonceOperacao, AssinaturaInicializada dado) throws Exception {
		FinalizarAssinaturaPkcs1Request finalizar = new FinalizarAssinaturaPkcs1Request();
		finalizar.setNonce(nonceOperacao);
		finalizar.setFormatoDeDados("base64");
		AssinaturaPkcs1 cifrada = new AssinaturaPkcs1();
		cifrada.setNonce(dado.getNonce());
		cifrada.setCifrado(Base64.getEncoder().encodeToString(cifrar(Base64.getDecoder().decode(dado.getMessageDigest()))));
		finalizar.addAssinaturaPkcs1(cifrada);
		return finalizar;
	}

	public static byte[] pdf() throws Exception {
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
		Collection<?> assinantes = assinatura.getSignerInfos().getSigners();
		assertTrue(!assinantes.isEmpty());
		for (Object assinante : assinantes) {
			assertTrue(((SignerInformation) assinante).verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(ASSINANTE.certificado)));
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
}
