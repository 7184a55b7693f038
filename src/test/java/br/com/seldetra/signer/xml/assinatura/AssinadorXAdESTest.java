/*
 * Signs DOCUMENTO as enveloped XAdES through the SDK's Assinador and checks the result by counting
 * XAdES elements and validating each signature with the JDK. One environment and one Assinador are
 * shared by all tests in the class; they are built in preparar and closed in encerrar. The assinar
 * helper fixes the format, inclusive canonicalization and SHA-256 and returns the first output,
 * and CompletadorTest reuses it. The AD-RB test routes HTTP through the local server as a proxy
 * and expects signing to be refused.
 */
package br.com.seldetra.signer.xml.assinatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.xml.AmbienteXmlTeste;
import br.com.seldetra.signer.xml.util.FormatoAssinatura;
import br.com.seldetra.signer.xml.util.TipoCanonicalizador;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** XAdES pelo Assinador do SDK: perfis ETSI, coassinatura e contra-assinatura, AD-RB sem LPA válida. */
public class AssinadorXAdESTest {

	/**
	 * XAdES 1.3.2 namespace for the qualifying properties; the archive timestamp is looked up in
	 * the 1.4.1 namespace instead.
	 */
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
	private static final String XADES141 = "http://uri.etsi.org/01903/v1.4.1#";
	private static AmbienteXmlTeste ambiente;
	private static Assinador assinador;

	@BeforeClass
	public static void preparar() throws Exception {
		ambiente = new AmbienteXmlTeste();
		assinador = new Assinador(ambiente.novoContextoAssinador());
	}

	@AfterClass
	public static void encerrar() {
		ambiente.close();
	}

	static byte[] assinar(Assinador assinador, AmbienteXmlTeste ambiente, Perfil perfil, TipoOperacao operacao, byte[] conteudo) throws Exception {
		ContextoAssinaturaXML contexto = new ContextoAssinaturaXML(ambiente.certificado, perfil);
		contexto.setFormatoAssinatura(FormatoAssinatura.ENVELOPED);
		contexto.setCanonicalizador(TipoCanonicalizador.INCLUSIVO);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		contexto.setTipoOperacao(operacao);
		contexto.addConteudo(new ByteArrayInputStream(conteudo));
		// Only the first output is read, because a single content is added.
		return assinador.assinar(contexto).get(0).readAllBytes();
	}

	private static int contar(Document documento, String namespace, String nome) {
		return documento.getElementsByTagNameNS(namespace, nome).getLength();
	}

	@Test
	public void assinaNosPerfisEtsiComCarimboValoresEArquivamento() throws Exception {
		byte[] documento = AmbienteXmlTeste.DOCUMENTO.getBytes(StandardCharsets.UTF_8);
		// The profiles are in increasing order, so index i sets cumulative expectations: i ≥ 1
		// adds SignatureTimeStamp, i ≥ 2 adds CertificateValues and RevocationValues, and i ≥ 3
		// adds ArchiveTimeStamp. For example, ETSI_LT (i = 2) expects one timestamp, one of each
		// values element and no archive timestamp.
		Perfil[] perfis = { Perfil.ETSI_B, Perfil.ETSI_T, Perfil.ETSI_LT, Perfil.ETSI_LTA };
		for (int i = 0; i < perfis.length; i++) {
			byte[] assinado = assinar(assinador, ambiente, perfis[i], TipoOperacao.Assinatura, documento);
			Document lido = AmbienteXmlTeste.ler(assinado);
			String perfil = perfis[i].name();
			assertEquals(perfil, 1, contar(lido, XADES, "SigningCertificateV2"));
			assertEquals(perfil, 1, contar(lido, XADES, "SigningTime"));
			assertEquals(perfil, i >= 1 ? 1 : 0, contar(lido, XADES, "SignatureTimeStamp"));
			assertEquals(perfil, i >= 2 ? 1 : 0, contar(lido, XADES, "CertificateValues"));
			assertEquals(perfil, i >= 2 ? 1 : 0, contar(lido, XADES, "RevocationValues"));
			assertEquals(perfil, i >= 3 ? 1 : 0, contar(lido, XADES141, "ArchiveTimeStamp"));
			assertEquals(perfil, 1, AmbienteXmlTeste.validarComJdk(assinado, null));
		}
	}

	@Test
	public void coassinaEContraAssina() throws Exception {
		byte[] original = assinar(assinador, ambiente, Perfil.ETSI_T, TipoOperacao.Assinatura,
				AmbienteXmlTeste.DOCUMENTO.getBytes(StandardCharsets.UTF_8));
		// Co-signing the signed output adds a second independent signature, so two validate and no
		// CounterSignature appears.
		byte[] coassinado = assinar(assinador, ambiente, Perfil.ETSI_T, TipoOperacao.Coassinatura, original);
		assertEquals(2, AmbienteXmlTeste.validarComJdk(coassinado, null));
		assertEquals(0, contar(AmbienteXmlTeste.ler(coassinado), XADES, "CounterSignature"));

		// The counter-signature is applied to original, not coassinado, so the expected two
		// signatures are the original plus the counter-signature.
		byte[] contraAssinado = assinar(assinador, ambiente, Perfil.ETSI_B, TipoOperacao.Contra_Assinatura, original);
		Document lido = AmbienteXmlTeste.ler(contraAssinado);
		assertEquals(1, contar(lido, XADES, "CounterSignature"));
		// a contra-assinatura (canonicalização inclusiva) fica dentro das propriedades não assinadas da original
		assertEquals(2, AmbienteXmlTeste.validarComJdk(contraAssinado, null));
	}

	@Test
	public void adrbExigeLpaEmVigor() throws Exception {
		// As LPAs publicadas (policy-engine) venceram: a assinatura AD-RB é recusada pela checagem de validade da LPA.
		String host = System.getProperty("http.proxyHost"), porta = System.getProperty("http.proxyPort");
		// Routing HTTP through the local server makes it answer the policy requests from the
		// classpath copies.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(ambiente.getPortaHttp()));
		try {
			assinar(assinador, ambiente, Perfil.ADRB, TipoOperacao.Assinatura, AmbienteXmlTeste.DOCUMENTO.getBytes(StandardCharsets.UTF_8));
			fail("AD-RB com LPA vencida");
		} catch (ExcecaoSigner e) {
			// The LPA error arrives as the cause of the outer ExcecaoSigner, so the key is read
			// from the cause.
			assertEquals("excecao.signer.lpa.expirada", ((ExcecaoSigner) e.getCause()).getChave());
		} finally {
			restaurar("http.proxyHost", host);
			restaurar("http.proxyPort", porta);
		}
	}

	private static void restaurar(String chave, String valor) {
		// A null saved value means the property was unset, so it is cleared; System.setProperty
		// would reject a null value.
		if (valor == null) {
			System.clearProperty(chave);
		} else {
			System.setProperty(chave, valor);
		}
	}
}
