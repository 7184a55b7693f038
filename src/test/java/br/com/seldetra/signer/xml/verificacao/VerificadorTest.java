/*
 * Exercises Verificador on signatures made in setup, where Assinador signs the sample document
 * once as an ETSI_T enveloped signature and once as a BASICA detached signature, and on enveloped
 * signatures built with the JDK XML-DSig API. Each check uses a fresh verifier with chain and
 * revocation checks off, and unica asserts that exactly one signature status came back. Tampering
 * edits the serialized text, either in the content or in one character of SignatureValue, and
 * expects INVALIDO_NAO_INTEGRO. The HTTP proxy properties set before the class stay active for
 * every test and are cleared after it.
 */
package br.com.seldetra.signer.xml.verificacao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.seldetra.comuns.io.FileHandlerOutputStream;
import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusVerificacao;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.xml.AmbienteXmlTeste;
import br.com.seldetra.signer.xml.assinatura.Assinador;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;
import br.com.seldetra.signer.xml.util.XMLUtil;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Verificação de assinaturas XML anexadas e destacadas. */
public class VerificadorTest {

	private static final byte[] DOCUMENTO = AmbienteXmlTeste.DOCUMENTO.getBytes(StandardCharsets.UTF_8);
	private static AmbienteXmlTeste ambiente;
	/**
	 * Both signatures are produced once and are only read by the tests, so one test's tampering
	 * never reaches another.
	 */
	private static byte[] envelopada;
	private static byte[] destacada;

	@BeforeClass
	public static void preparar() throws Exception {
		ambiente = new AmbienteXmlTeste();
		// a LPA XAdES (URL fixa no código) chega ao servidor do ambiente pelo proxy HTTP da JVM
		System.setProperty("http.proxyHost", "127.0.0.1");
		// The proxy must be set before signing, because producing the ETSI_T signature already
		// needs the LPA download.
		System.setProperty("http.proxyPort", String.valueOf(ambiente.getPortaHttp()));
		Assinador assinador = new Assinador(ambiente.novoContextoAssinador());
		envelopada = assinar(assinador, Perfil.ETSI_T, FormatoAssinatura.ENVELOPED);
		// Detached uses BASICA, while the enveloped signature uses ETSI_T with its timestamp.
		destacada = assinar(assinador, Perfil.BASICA, FormatoAssinatura.DETACHED);
	}

	private static byte[] assinar(Assinador assinador, Perfil perfil, FormatoAssinatura formato) throws Exception {
		ContextoAssinaturaXML contexto = new ContextoAssinaturaXML(ambiente.certificado, perfil);
		contexto.setFormatoAssinatura(formato);
		// Inclusive canonicalization with comments, unlike the framework test, so comment nodes
		// are also covered by the signature.
		contexto.setCanonicalizador(TipoCanonicalizador.INCLUSIVO_COMENTARIOS);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		// Content is added for both formats; the detached signature also gets the URL that its
		// Reference points to.
		contexto.addConteudo(new ByteArrayInputStream(DOCUMENTO));
		if (formato == FormatoAssinatura.DETACHED) {
			contexto.addURL(new URL(ambiente.getUrl("/nota.xml")));
		}
		return assinador.assinar(contexto).get(0).readAllBytes();
	}

	@AfterClass
	public static void encerrar() {
		// Clears the proxy before closing the environment, so no later class routes through a
		// closed port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		ambiente.close();
	}

	private static FileHandlerOutputStream arquivo(byte[] conteudo) throws Exception {
		return new XMLUtil().getFileHandler(new ByteArrayInputStream(conteudo));
	}

	/**
	 * Disabling chain and revocation checks keeps the test PKI's certificates from affecting the
	 * status.
	 */
	private static Verificador verificador() {
		Verificador verificador = new Verificador();
		verificador.setVerificarCadeia(false);
		verificador.setVerificarRevogacao(false);
		return verificador;
	}

	private static StatusAssinaturaAbstract unica(StatusVerificacao status) {
		// Fails first if the verifier reported zero or several signatures, and only then returns
		// the single status.
		assertEquals(1, status.getStatusAssinaturas().size());
		return status.getStatusAssinaturas().get(0);
	}

	@Test
	public void assinaturaAnexadaIntegraEElementoAlterado() throws Exception {
		StatusAssinaturaAbstract integra = unica(verificador().verificarAssinatura(arquivo(envelopada)));
		assertTrue(integra.getListaErros().toString(), integra.getListaErros().isEmpty());
		// ETSI_T may come back VALIDO or VALIDO_COM_ALERTA, but the error list must be empty
		// either way.
		assertTrue(integra.getStatusVerificacao().toString(), integra.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO
				|| integra.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO_COM_ALERTA);

		// Replacing ">dois<" changes only element text, so the signature markup stays well formed
		// but the reference digest no longer matches.
		byte[] alterada = new String(envelopada, StandardCharsets.UTF_8).replace(">dois<", ">DOIS<").getBytes(StandardCharsets.UTF_8);
		StatusAssinaturaAbstract status = unica(verificador().verificarAssinatura(arquivo(alterada)));
		assertEquals(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO, status.getStatusVerificacao());
		// The first error's key names the cause as changed content.
		assertEquals("erro.assinatura.invalida.nao.integra.conteudo.alterado", status.getListaErros().get(0).getChave());
	}

	@Test
	public void assinaturaDestacadaComODocumentoCertoEAlterado() throws Exception {
		// The document goes first and the detached signature second.
		StatusAssinaturaAbstract integra = unica(verificador().verificarAssinaturaDetached(arquivo(DOCUMENTO), arquivo(destacada)));
		assertEquals(integra.getListaErros().toString(), StatusVerificacaoEnum.VALIDO, integra.getStatusVerificacao());

		// Every occurrence of "dois" in the unsigned document is changed before it is checked
		// against the untouched signature.
		byte[] alterado = AmbienteXmlTeste.DOCUMENTO.replace("dois", "DOIS").getBytes(StandardCharsets.UTF_8);
		StatusAssinaturaAbstract status = unica(verificador().verificarAssinaturaDetached(arquivo(alterado), arquivo(destacada)));
		assertEquals(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO, status.getStatusVerificacao());
	}

	@Test
	public void documentoSemAssinaturaEValorDeAssinaturaAlterado() throws Exception {
		StatusVerificacao semAssinatura = verificador().verificarAssinatura(arquivo(DOCUMENTO));
		// A document with no signature is judged by its overall status, because there is no
		// per-signature status to check.
		assertEquals(StatusVerificacaoEnum.INVALIDO, semAssinatura.getStatusGeral());

		String texto = new String(envelopada, StandardCharsets.UTF_8);
		// Locates the SignatureValue start tag and then the character after its '>', which is the
		// first Base64 character.
		int inicio = texto.indexOf("SignatureValue Id=");
		inicio = texto.indexOf('>', inicio) + 1;
		// The sixth Base64 character is swapped for one that always differs: 'A' becomes 'B', and
		// anything else becomes 'A'. For example, "kQ3xZA…" becomes "kQ3xZB…".
		char trocado = texto.charAt(inicio + 5) == 'A' ? 'B' : 'A';
		byte[] valorAlterado = (texto.substring(0, inicio + 5) + trocado + texto.substring(inicio + 6)).getBytes(StandardCharsets.UTF_8);
		StatusAssinaturaAbstract status = unica(verificador().verificarAssinatura(arquivo(valorAlterado)));
		assertEquals(StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO, status.getStatusVerificacao());
	}

	/** Assinatura XML-DSig envelopada feita pelo JDK (transformação enveloped e mais as dadas), verificada pelo SDK. */
	private static StatusAssinaturaAbstract verificarAssinadaPeloJdk(PrivateKey chave, X509Certificate certificado, String metodo,
			String resumo, Transform... transformacoes) throws Exception {
		XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM");
		KeyInfoFactory fabricaKeyInfo = fabrica.getKeyInfoFactory();
		// Arrays.asList is fixed-size, so the transforms are copied into an ArrayList before one
		// is inserted.
		List<Transform> lista = new ArrayList<>(Arrays.asList(transformacoes));
		// The enveloped transform goes first, so the Signature element is removed before any given
		// transform runs.
		lista.add(0, fabrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null));
		Document documento = AmbienteXmlTeste.ler(DOCUMENTO);
		// The Reference URI "" covers the whole document, SignedInfo uses inclusive
		// canonicalization, and KeyInfo carries the certificate. The Signature is appended under
		// the document's root element.
		fabrica.newXMLSignature(fabrica.newSignedInfo(
				fabrica.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
				fabrica.newSignatureMethod(metodo, null),
				Collections.singletonList(fabrica.newReference("", fabrica.newDigestMethod(resumo, null), lista, null, null))),
				fabricaKeyInfo.newKeyInfo(Collections.singletonList(fabricaKeyInfo.newX509Data(Collections.singletonList(certificado)))))
				.sign(new DOMSignContext(chave, documento.getDocumentElement()));
		ByteArrayOutputStream assinada = new ByteArrayOutputStream();
		// An identity transformer serializes the signed DOM to bytes, as a file would be given to
		// the verifier.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(documento), new StreamResult(assinada));
		return unica(verificador().verificarAssinatura(arquivo(assinada.toByteArray())));
	}

	@Test
	public void assinaturaEcdsaFeitaPeloJdk() throws Exception {
		KeyPairGenerator gerador = KeyPairGenerator.getInstance("EC");
		gerador.initialize(256);
		KeyPair chaves = gerador.generateKeyPair();
		X500Name dn = new X500Name("CN=Fulano EC,O=ICP-Teste,C=BR");
		// A self-signed P-256 certificate valid from now for one day (86400000 ms). It is enough
		// here, because chain checking is off.
		X509Certificate certificado = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), dn, chaves.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withECDSA").build(chaves.getPrivate())));
		// XML-DSig com ECDSA (RFC 4051): o SignatureValue traz r||s
		StatusAssinaturaAbstract status = verificarAssinadaPeloJdk(chaves.getPrivate(), certificado,
				"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256", DigestMethod.SHA256);
		assertEquals(status.getListaErros().toString(), StatusVerificacaoEnum.VALIDO, status.getStatusVerificacao());
	}

	@Test
	public void assinaturaComCanonicalizacaoExclusivaEPrefixosInclusivos() throws Exception {
		// Exclusive canonicalization with "#default" in the InclusiveNamespaces prefix list, so
		// the default namespace is treated as inclusive.
		Transform exclusiva = XMLSignatureFactory.getInstance("DOM").newTransform(CanonicalizationMethod.EXCLUSIVE,
				new ExcC14NParameterSpec(Collections.singletonList("#default")));
		StatusAssinaturaAbstract status = verificarAssinadaPeloJdk(ambiente.signatario.getChavePrivada(), ambiente.signatario.certificado,
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", DigestMethod.SHA256, exclusiva);
		assertEquals(status.getListaErros().toString(), StatusVerificacaoEnum.VALIDO, status.getStatusVerificacao());
	}

	@Test
	public void assinaturaComResumoSha512() throws Exception {
		// o DigestValue de 88 caracteres vem numa linha só
		StatusAssinaturaAbstract status = verificarAssinadaPeloJdk(ambiente.signatario.getChavePrivada(), ambiente.signatario.certificado,
				"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", DigestMethod.SHA512);
		assertEquals(status.getListaErros().toString(), StatusVerificacaoEnum.VALIDO, status.getStatusVerificacao());
	}
}
