/*
 * Tests Completador, which extends an existing XML signature with timestamps, validation values
 * and archive timestamps. preparar builds one ETSI_B signature with AssinadorXAdESTest.assinar,
 * and each test passes it, or a signature derived from it, to a new Completador that completador
 * builds for the target profile. That completador uses a certificate cache holding the test AC and
 * root, with online chain retrieval off, online CRL retrieval on, and the stub TSA as its only
 * stamper. Results are checked by counting XAdES elements, with the JDK validator and, in one
 * test, with the SDK's Verificador.
 */
package br.com.seldetra.signer.xml.assinatura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.assinatura.ContextoAssinador;
import br.com.seldetra.signer.base.enums.Perfil;
import br.com.seldetra.signer.base.enums.TipoOperacao;
import br.com.seldetra.signer.base.excecoes.ExcecaoSigner;
import br.com.seldetra.signer.xml.AmbienteXmlTeste;
import br.com.seldetra.signer.xml.util.XMLUtil;
import br.com.seldetra.signer.xml.verificacao.Verificador;
import br.com.seldetra.ts.base.Carimbador;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** Completar uma assinatura XAdES com a TSA substituta. */
public class CompletadorTest {

	private static AmbienteXmlTeste ambiente;
	/**
	 * Shared ETSI_B signature; tests only read it, each wrapping it in a new stream.
	 */
	private static byte[] assinaturaB;

	@BeforeClass
	public static void preparar() throws Exception {
		ambiente = new AmbienteXmlTeste();
		assinaturaB = AssinadorXAdESTest.assinar(new Assinador(ambiente.novoContextoAssinador()), ambiente, Perfil.ETSI_B,
				TipoOperacao.Assinatura, AmbienteXmlTeste.DOCUMENTO.getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void encerrar() {
		ambiente.close();
	}

	/** Completador cuja cadeia vem de um cache com as ACs de teste (a assinatura B só traz o certificado do signatário). */
	private static Completador completador(Perfil perfil) throws Exception {
		// The certificate cache supplies the chain that the signature lacks, while the CRL cache
		// starts empty, so revocation data has to be obtained online.
		ContextoAssinador contexto = new ContextoAssinador(new CacheX509CertificadoEmMemoria(Arrays.asList(
				new X509Certificado(ambiente.pki.ac.certificado.getEncoded()), new X509Certificado(ambiente.pki.raiz.certificado.getEncoded()))),
				new CacheX509LCREmMemoria());
		contexto.setObterCadeiaOnline(false);
		contexto.setObterLCROnline(true);
		contexto.setCarimbadoras(new HashSet<Carimbador>(Collections.singleton(ambiente.novoCarimbador())));
		Completador completador = new Completador(contexto);
		completador.setPerfilAssinaturaETSI(perfil);
		return completador;
	}

	@Test
	public void completaAssinaturaBAteLta() throws Exception {
		// Going from B straight to LTA, one call adds the signature timestamp, the certificate and
		// revocation values and the archive timestamp.
		byte[] completa = completador(Perfil.ETSI_LTA).completarAssinatura(new ByteArrayInputStream(assinaturaB)).readAllBytes();
		Document lido = AmbienteXmlTeste.ler(completa);
		String xades = "http://uri.etsi.org/01903/v1.3.2#";
		assertEquals(1, lido.getElementsByTagNameNS(xades, "SignatureTimeStamp").getLength());
		assertEquals(1, lido.getElementsByTagNameNS(xades, "CertificateValues").getLength());
		assertEquals(1, lido.getElementsByTagNameNS(xades, "RevocationValues").getLength());
		assertEquals(1, lido.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.4.1#", "ArchiveTimeStamp").getLength());
		assertEquals(1, AmbienteXmlTeste.validarComJdk(completa, null));
	}

	@Test
	public void adicionaCarimboDeAssinaturaAAssinaturaB() throws Exception {
		byte[] carimbada = completador(Perfil.ETSI_T).adicionarCarimboDeAssinatura(new ByteArrayInputStream(assinaturaB)).readAllBytes();
		assertEquals(1, AmbienteXmlTeste.ler(carimbada).getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignatureTimeStamp").getLength());
		assertEquals(1, AmbienteXmlTeste.validarComJdk(carimbada, null));
		Verificador verificador = new Verificador();
		// Chain verification is off here, so the assertions cover only the signature's own errors
		// and the status of its first signature timestamp.
		verificador.setVerificarCadeia(false);
		StatusAssinaturaAbstract status = verificador.verificarAssinatura(new XMLUtil().getFileHandler(new ByteArrayInputStream(carimbada)))
				.getStatusAssinaturas().get(0);
		assertTrue(status.getListaErros().toString(), status.getListaErros().isEmpty());
		assertEquals(StatusVerificacaoEnum.VALIDO, status.getStatusCarimbosAssinatura().get(0).getStatusVerificacao());
	}

	@Test
	public void completarSemPedirCarimboMantemAsPropriedadesNaoAssinadas() throws Exception {
		// The signature is first completed to LT, then completed again under profile B, which must
		// keep the unsigned properties already present.
		byte[] lt = completador(Perfil.ETSI_LT).completarAssinatura(new ByteArrayInputStream(assinaturaB)).readAllBytes();
		// o perfil B não pede carimbo nem valores: o carimbo e os valores que a assinatura já tem ficam
		byte[] completa = completador(Perfil.ETSI_B).completarAssinatura(new ByteArrayInputStream(lt)).readAllBytes();
		Document lido = AmbienteXmlTeste.ler(completa);
		String xades = "http://uri.etsi.org/01903/v1.3.2#";
		assertEquals(1, lido.getElementsByTagNameNS(xades, "SignatureTimeStamp").getLength());
		assertEquals(1, lido.getElementsByTagNameNS(xades, "CertificateValues").getLength());
		assertEquals(1, lido.getElementsByTagNameNS(xades, "RevocationValues").getLength());
		assertEquals(1, AmbienteXmlTeste.validarComJdk(completa, null));
	}

	@Test
	public void recusaCompletarAssinaturaJaArquivada() throws Exception {
		// The first completion adds an ArchiveTimeStamp, and completing that result again must
		// fail with the completar key.
		byte[] completa = completador(Perfil.ETSI_LTA).completarAssinatura(new ByteArrayInputStream(assinaturaB)).readAllBytes();
		try {
			completador(Perfil.ETSI_LTA).completarAssinatura(new ByteArrayInputStream(completa));
			fail("assinatura com ArchiveTimeStamp não se completa");
		} catch (ExcecaoSigner e) {
			assertEquals("excecao.signer.xml.completar", e.getChave());
		}
	}

	@Test
	public void completaAssinaturaBasicaDuasVezesComACadeia() throws Exception {
		// A BASICA signature from the Assinador is used as input, so the chain has to come from
		// the completador's cache.
		byte[] basica = AssinadorXAdESTest.assinar(new Assinador(ambiente.novoContextoAssinador()), ambiente, Perfil.BASICA,
				TipoOperacao.Assinatura, AmbienteXmlTeste.DOCUMENTO.getBytes(StandardCharsets.UTF_8));
		Completador completador = completador(Perfil.ETSI_LT);
		// The same Completador runs twice on the same input, and each result must hold exactly
		// three X509Certificate elements, so the second call does not duplicate the chain.
		for (int i = 0; i < 2; i++) {
			byte[] completa = completador.completarAssinatura(new ByteArrayInputStream(basica)).readAllBytes();
			// certificado do signatário, AC e raiz no KeyInfo
			assertEquals("chamada " + i, 3, AmbienteXmlTeste.ler(completa)
					.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "X509Certificate").getLength());
		}
	}
}
