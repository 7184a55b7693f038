/*
 * Tests the two-step signing path of AssinadorFramework: inicializarAssinatura returns the
 * canonical SignedInfo blocks, the test computes SHA256withRSA over each one with the signer's
 * private key, passes the values back through setBlocosDeAssinaturas, and finalizarAssinatura
 * builds the signed document. One AmbienteXmlTeste and one AssinadorFramework are shared by every
 * test; they are created once before the class and closed after it. The tests cover an AD-RT
 * signature with a policy, a detached signature over downloaded content, counter-signing, and
 * contexts rejected at initialization, identified by the ExcecaoSigner key.
 */
package br.com.seldetra.signer.xml.assinatura.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.xades.politica.PoliticaAssinaturaXAdES;
import br.com.seldetra.signer.xml.AmbienteXmlTeste;
import br.com.seldetra.signer.xml.assinatura.ContextoAssinaturaXML;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;
import br.com.seldetra.signer.xml.util.XMLUtil;
import br.com.seldetra.signer.xml.verificacao.Verificador;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Assinatura em dois passos pelo AssinadorFramework: SignedInfo canônico, PKCS#1 fora, finalização. */
public class AssinadorFrameworkTest {

	private static AmbienteXmlTeste ambiente;
	private static AssinadorFramework assinador;

	/**
	 * The environment must exist first, because the framework's signer context is taken from it.
	 */
	@BeforeClass
	public static void preparar() throws Exception {
		ambiente = new AmbienteXmlTeste();
		assinador = new AssinadorFramework(ambiente.novoContextoAssinador());
	}

	@AfterClass
	public static void encerrar() {
		ambiente.close();
	}

	private static ContextoAssinaturaXML contexto(Perfil perfil, FormatoAssinatura formato) throws Exception {
		// The default content is the environment's sample document, encoded in UTF-8.
		return contexto(perfil, formato, AmbienteXmlTeste.DOCUMENTO.getBytes(StandardCharsets.UTF_8));
	}

	private static ContextoAssinaturaXML contexto(Perfil perfil, FormatoAssinatura formato, byte[] conteudo) throws Exception {
		ContextoAssinaturaXML contexto = new ContextoAssinaturaXML(ambiente.certificado, perfil);
		contexto.setFormatoAssinatura(formato);
		contexto.setCanonicalizador(TipoCanonicalizador.INCLUSIVO);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		// A detached signature references content by the URL the environment serves at /nota.xml,
		// so the given bytes are ignored; every other format signs the bytes as a stream.
		if (formato == FormatoAssinatura.DETACHED) {
			contexto.addURL(new URL(ambiente.getUrl("/nota.xml")));
		} else {
			contexto.addConteudo(new ByteArrayInputStream(conteudo));
		}
		return contexto;
	}

	/** Os dois passos, com a chave do signatário fazendo o PKCS#1 de cada SignedInfo entre eles. */
	private static byte[] assinarEmDoisPassos(ContextoAssinaturaXML contexto) throws Exception {
		// One SignedInfo comes back per signature to produce, and the signature values must be
		// returned in the same order.
		List<byte[]> signedInfos = assinador.inicializarAssinatura(contexto);
		List<byte[]> pkcs1 = new ArrayList<>();
		for (byte[] signedInfo : signedInfos) {
			// Only a block that is a serialized ds:SignedInfo element is passed on to RSA signing.
			assertTrue(new String(signedInfo, StandardCharsets.UTF_8).startsWith("<ds:SignedInfo"));
			// SHA256withRSA hashes the raw bytes itself, which matches the SHA256 set in the
			// context.
			Signature rsa = Signature.getInstance("SHA256withRSA");
			rsa.initSign(ambiente.signatario.getChavePrivada());
			rsa.update(signedInfo);
			pkcs1.add(rsa.sign());
		}
		contexto.setBlocosDeAssinaturas(pkcs1);
		// Only the first output is read, because each of these contexts carries a single content.
		return assinador.finalizarAssinatura(contexto).get(0).readAllBytes();
	}

	@Test
	public void assinaAdrtComAPoliticaEmDoisPassos() throws Exception {
		ContextoAssinaturaXML contexto = contexto(Perfil.ADRT, FormatoAssinatura.ENVELOPED);
		PoliticaAssinatura politica = new PoliticaAssinaturaXAdES(AmbienteXmlTeste.lerRecurso("static/politicas/PA_AD_RT_v2_3.xml"));
		// The URL set here is asserted below as the SPURI text.
		politica.setUrlPolitica("http://politicas.icpbrasil.gov.br/PA_AD_RT_v2_3.xml");
		contexto.setPoliticaAssinatura(politica);
		byte[] assinado = assinarEmDoisPassos(contexto);
		Document lido = AmbienteXmlTeste.ler(assinado);
		String xades = "http://uri.etsi.org/01903/v1.3.2#";
		assertEquals("urn:oid:2.16.76.1.7.1.7.2.3", lido.getElementsByTagNameNS(xades, "Identifier").item(0).getTextContent());
		assertEquals("http://politicas.icpbrasil.gov.br/PA_AD_RT_v2_3.xml", lido.getElementsByTagNameNS(xades, "SPURI").item(0).getTextContent());
		// The AD-RT profile is expected to add exactly one signature timestamp.
		assertEquals(1, lido.getElementsByTagNameNS(xades, "SignatureTimeStamp").getLength());
		assertEquals(1, lido.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "XPath").getLength());
		// The JDK validator is expected to report one signature, with no external content needed
		// for an enveloped signature.
		assertEquals(1, AmbienteXmlTeste.validarComJdk(assinado, null));

		// verificada com a política publicada: a LPA XAdES (URL fixa, pelo proxy) venceu, o que é só um alerta
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Routes the JVM's plain-HTTP requests to the environment's port. The try/finally clears
		// the properties so later tests do not inherit the proxy.
		System.setProperty("http.proxyPort", String.valueOf(ambiente.getPortaHttp()));
		try {
			Verificador verificador = new Verificador();
			// Chain and revocation checks are off, so the outcome depends only on integrity and
			// the policy.
			verificador.setVerificarCadeia(false);
			verificador.setVerificarRevogacao(false);
			verificador.setPoliticaAssinaturaPadrao(new ByteArrayInputStream(AmbienteXmlTeste.lerRecurso("static/politicas/PA_AD_RT_v2_3.xml")));
			StatusAssinaturaAbstract status = verificador.verificarAssinatura(new XMLUtil().getFileHandler(new ByteArrayInputStream(assinado)))
					.getStatusAssinaturas().get(0);
			// The error list is the assertion message, which shows why a status other than
			// VALIDO_COM_ALERTA was returned.
			assertEquals(status.getListaErros().toString(), StatusVerificacaoEnum.VALIDO_COM_ALERTA, status.getStatusVerificacao());
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void assinaDestacadoBaixandoOConteudo() throws Exception {
		// The document must be in the environment's file map before signing, because the signer
		// downloads it by URL.
		ambiente.arquivos.put("nota.xml", AmbienteXmlTeste.DOCUMENTO.getBytes(StandardCharsets.UTF_8));
		byte[] assinado = assinarEmDoisPassos(contexto(Perfil.BASICA, FormatoAssinatura.DETACHED));
		// The Reference URI is the absolute URL, not a local fragment.
		assertTrue(new String(assinado, StandardCharsets.UTF_8).contains("URI=\"" + ambiente.getUrl("/nota.xml") + "\""));
		// For a detached signature, the external content is handed to the JDK validator.
		assertEquals(1, AmbienteXmlTeste.validarComJdk(assinado, AmbienteXmlTeste.DOCUMENTO.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void contraAssinaSoAssinaturaXAdES() throws Exception {
		byte[] xades = assinarEmDoisPassos(contexto(Perfil.ETSI_B, FormatoAssinatura.ENVELOPED));
		// The signed ETSI_B output becomes the content of a second context, which counter-signs
		// it.
		ContextoAssinaturaXML contra = contexto(Perfil.ETSI_B, FormatoAssinatura.ENVELOPED, xades);
		contra.setTipoOperacao(TipoOperacao.Contra_Assinatura);
		byte[] contraAssinado = assinarEmDoisPassos(contra);
		assertEquals(1, AmbienteXmlTeste.ler(contraAssinado).getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "CounterSignature").getLength());
		// Both the original signature and the counter-signature must validate.
		assertEquals(2, AmbienteXmlTeste.validarComJdk(contraAssinado, null));

		// uma assinatura XML-DSig simples não tem onde receber a contra-assinatura
		byte[] basica = assinarEmDoisPassos(contexto(Perfil.BASICA, FormatoAssinatura.ENVELOPED));
		ContextoAssinaturaXML contraBasica = contexto(Perfil.ETSI_B, FormatoAssinatura.ENVELOPED, basica);
		contraBasica.setTipoOperacao(TipoOperacao.Contra_Assinatura);
		esperarErro(contraBasica, "excecao.signer.xml.operacao.invalida");
	}

	@Test
	public void recusaPerfilCarimboEDestacadoSemUrl() throws Exception {
		esperarErro(contexto(Perfil.CARIMBO, FormatoAssinatura.ENVELOPED), "excecao.signer.xml.perfil.invalido");
		// This context is built without the helper, so no URL or content is added to the detached
		// signature.
		ContextoAssinaturaXML semUrl = new ContextoAssinaturaXML(ambiente.certificado, Perfil.BASICA);
		semUrl.setFormatoAssinatura(FormatoAssinatura.DETACHED);
		semUrl.setAlgoritmoHash(AlgoritmoHash.SHA256);
		esperarErro(semUrl, "excecao.signer.xml.url.ausente");
	}

	/**
	 * Only initialization is run. The test fails if it returns, and any exception other than
	 * ExcecaoSigner propagates as an error.
	 */
	private static void esperarErro(ContextoAssinaturaXML contexto, String chave) throws Exception {
		try {
			assinador.inicializarAssinatura(contexto);
			fail("esperada " + chave);
		} catch (ExcecaoSigner e) {
			assertEquals(chave, e.getChave());
		}
	}
}
