/*
 * Builds a PKI with PkiTeste, an attribute authority issued by its intermediate, and attribute
 * certificates for a holder, then runs VerificadorCadeiaCertificadoAtributo against them. CRLs for
 * the root, the intermediate and the attribute authority go into the arquivos map. They are served
 * over a loopback HttpServer started in each test and stopped in @After. Each test asserts on the
 * overall status and on the error keys that chaves extracts. The verifier comes from verificador,
 * which wires a chain verifier with caches and CRL downloaders.
 */
package br.com.seldetra.x509.verificador.cadeia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.AttributeCertificateHolder;
import org.bouncycastle.cert.AttributeCertificateIssuer;
import org.bouncycastle.cert.X509v2AttributeCertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import br.com.seldetra.comuns.status.StatusCertificadoAtributo;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.atributo.X509CertificadoAtributo;
import br.com.seldetra.x509.certificado.atributo.cache.CacheX509CertificadoEEAEmMemoria;
import br.com.seldetra.x509.certificado.atributo.cache.CacheX509LCAREmMemoria;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;

/**
 * Verificação de certificado de atributo: cadeia da autoridade de atributo (AA) e revogação pela LCR de certificados
 * de atributo, baixada do ponto de distribuição servido no loopback.
 */
public class VerificadorCadeiaCertificadoAtributoTest {

	private HttpServer servidor;
	/**
	 * The server's handler thread reads this path-to-bytes map while the test fills it, so it is a
	 * concurrent map.
	 */
	private final Map<String, byte[]> arquivos = new ConcurrentHashMap<String, byte[]>();

	@After
	public void parar() {
		if (servidor != null) {
			// Stops with no delay so the port is released before the next test.
			servidor.stop(0);
		}
	}

	@Test
	public void revogacaoDeCertificadoDeAtributo() throws Exception {
		String base = iniciarServidor();
		// The server's base URL is the first PkiTeste argument, and the root and intermediate CRLs
		// are then served under /LCR_RAIZ and /LCR_AC on that server.
		PkiTeste pki = new PkiTeste(base, null);
		PkiTeste.Entidade titular = pki.emitirPessoa("Fulano", "12345678909", "f@teste.br");
		// The AA is issued by the intermediate AC and carries cRLSign because it also signs the
		// attribute CRL served at /aa.crl.
		PkiTeste.Entidade aa = pki.emitir(pki.ac, "CN=Autoridade de Atributo de Teste,O=ICP-Teste,C=BR", null, null,
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.cRLSign, null, false, null);
		// Both attribute certificates have the same holder and CRL URL. Their serials come from
		// System.nanoTime, so they differ and one can be revoked alone.
		byte[] valido = emitirCertificadoAtributo(aa, titular.certificado, base + "aa.crl");
		byte[] revogado = emitirCertificadoAtributo(aa, titular.certificado, base + "aa.crl");
		X509CertificadoAtributo atributoValido = new X509CertificadoAtributo(new ByteArrayInputStream(valido));
		X509CertificadoAtributo atributoRevogado = new X509CertificadoAtributo(new ByteArrayInputStream(revogado));
		arquivos.put("/" + PkiTeste.LCR_RAIZ, pki.lcr(pki.raiz).getEncoded());
		arquivos.put("/" + PkiTeste.LCR_AC, pki.lcr(pki.ac).getEncoded());
		// The AA's CRL lists only the second certificate's serial.
		arquivos.put("/aa.crl", pki.lcrDeSeriais(aa, atributoRevogado.getNumeroSerial()).getEncoded());

		StatusCertificadoAtributo status = verificador(pki, aa).verificarCertificado(atributoValido, null, null, new X509Certificado(titular.certificado));
		// The message carries the errors and alerts, so a failure shows why the status is not
		// VALIDO.
		assertEquals(status.getListaErros() + " " + status.getListaAlertas(), StatusVerificacaoEnum.VALIDO, status.getStatusVerificacao());

		// A new verifier with new caches downloads the CRLs again for the revoked certificate.
		status = verificador(pki, aa).verificarCertificado(atributoRevogado, null, null, new X509Certificado(titular.certificado));
		assertEquals(StatusVerificacaoEnum.INVALIDO, status.getStatusVerificacao());
		assertTrue(chaves(status.getListaErros()).contains("erro.certificado.revogado.data.atual"));

		// vinculado a outro titular
		PkiTeste.Entidade outro = pki.emitirPessoa("Beltrano", "98765432100", "b@teste.br");
		// Checking the valid certificate against Beltrano's certificate breaks the holder link;
		// the test requires only a status other than VALIDO.
		status = verificador(pki, aa).verificarCertificado(atributoValido, null, null, new X509Certificado(outro.certificado));
		assertTrue(chaves(status.getListaErros()).contains("erro.certificado.vinculo.invalido"));
		assertFalse(status.getStatusVerificacao() == StatusVerificacaoEnum.VALIDO);
	}

	@Test
	public void autoridadeDeAtributoNaoConfiavelPorCertificado() throws Exception {
		String base = iniciarServidor();
		PkiTeste pki = new PkiTeste(base, null);
		PkiTeste.Entidade titular = pki.emitirPessoa("Fulano", "12345678909", "f@teste.br");
		PkiTeste.Entidade aa = pki.emitir(pki.ac, "CN=Autoridade de Atributo de Teste,O=ICP-Teste,C=BR", null, null,
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.cRLSign, null, false, null);
		X509CertificadoAtributo atributo = new X509CertificadoAtributo(new ByteArrayInputStream(emitirCertificadoAtributo(aa, titular.certificado, base + "aa.crl")));
		arquivos.put("/" + PkiTeste.LCR_RAIZ, pki.lcr(pki.raiz).getEncoded());
		arquivos.put("/" + PkiTeste.LCR_AC, pki.lcr(pki.ac).getEncoded());
		// The AA CRL is built with no serials, so revocation is not what makes this case fail.
		arquivos.put("/aa.crl", pki.lcrDeSeriais(aa).getEncoded());

		VerificadorCadeiaCertificadoAtributo verificador = verificador(pki, aa);
		// The AA certificate is marked untrusted even though its chain to the trusted root is
		// complete, so the error must come from this list.
		verificador.setNaoConfiaveis(Arrays.asList(new X509Certificado(aa.certificado)));
		StatusCertificadoAtributo status = verificador.verificarCertificado(atributo, null, null, new X509Certificado(titular.certificado));
		assertEquals(StatusVerificacaoEnum.INVALIDO, status.getStatusVerificacao());
		assertTrue(chaves(status.getListaErros()).contains("erro.certificado.nao.confiavel"));
	}

	/** Expirado na data atual e também na data declarada, sem data certificada: a data declarada decide e o certificado é inválido. */
	@Test
	public void expiradoTambemNaDataDeclarada() throws Exception {
		String base = iniciarServidor();
		PkiTeste pki = new PkiTeste(base, null);
		PkiTeste.Entidade titular = pki.emitirPessoa("Fulano", "12345678909", "f@teste.br");
		PkiTeste.Entidade aa = pki.emitir(pki.ac, "CN=Autoridade de Atributo de Teste,O=ICP-Teste,C=BR", null, null,
				KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.cRLSign, null, false, null);
		// 86400000 ms is one day. Validity runs from 20 days ago to 10 days ago, and the declared
		// date of 5 days ago also falls after the end.
		long agora = System.currentTimeMillis();
		X509CertificadoAtributo atributo = new X509CertificadoAtributo(new ByteArrayInputStream(emitirCertificadoAtributo(aa, titular.certificado,
				base + "aa.crl", new Date(agora - 20 * 86400000L), new Date(agora - 10 * 86400000L))));
		arquivos.put("/" + PkiTeste.LCR_RAIZ, pki.lcr(pki.raiz).getEncoded());
		arquivos.put("/" + PkiTeste.LCR_AC, pki.lcr(pki.ac).getEncoded());
		arquivos.put("/aa.crl", pki.lcrDeSeriais(aa).getEncoded());

		// The declared date goes in the third argument, and the second stays null.
		StatusCertificadoAtributo status = verificador(pki, aa).verificarCertificado(atributo, null, new Date(agora - 5 * 86400000L),
				new X509Certificado(titular.certificado));
		assertEquals(StatusVerificacaoEnum.INVALIDO, status.getStatusVerificacao());
		assertTrue(chaves(status.getListaErros()).contains("erro.certificado.expirado"));
	}

	/**
	 * Builds a new verifier on each call with fresh in-memory caches, so nothing downloaded in one
	 * verification is reused in the next. The chain verifier knows the intermediate and the root,
	 * trusts only the root, and downloads CRLs into the same cache it reads. The AA certificate is
	 * cached under its getChaveDeEntidade key. Attribute CRLs use a separate cache filled by their
	 * own downloader.
	 */
	private static VerificadorCadeiaCertificadoAtributo verificador(PkiTeste pki, PkiTeste.Entidade aa) throws Exception {
		CacheX509LCREmMemoria cacheLcr = new CacheX509LCREmMemoria();
		VerificadorCadeia cadeia = new VerificadorCadeia(cacheLcr, new CacheX509CertificadoEmMemoria());
		cadeia.addCertificados(Arrays.asList(new X509Certificado(pki.ac.certificado), new X509Certificado(pki.raiz.certificado)));
		cadeia.setConfiaveis(Arrays.asList(new X509Certificado(pki.raiz.certificado)));
		cadeia.setBaixador(new BaixadorDeLCR(cacheLcr));
		CacheX509CertificadoEEAEmMemoria cacheAA = new CacheX509CertificadoEEAEmMemoria();
		X509Certificado certificadoAA = new X509Certificado(aa.certificado);
		cacheAA.put(certificadoAA.getChaveDeEntidade(), certificadoAA);
		CacheX509LCAREmMemoria cacheLcar = new CacheX509LCAREmMemoria();
		VerificadorCadeiaCertificadoAtributo verificador = new VerificadorCadeiaCertificadoAtributo(cadeia, cacheAA, cacheLcar);
		verificador.setBaixador(new BaixadorDeLCR(cacheLcar));
		return verificador;
	}

	/** Certificado de atributo (RFC 5755) da AA para o titular, com AKI e ponto de distribuição de LCR. */
	private static byte[] emitirCertificadoAtributo(PkiTeste.Entidade aa, X509Certificate titular, String urlLcr) throws Exception {
		long agora = System.currentTimeMillis();
		// The default validity runs from one day ago to 30 days ahead.
		return emitirCertificadoAtributo(aa, titular, urlLcr, new Date(agora - 86400000L), new Date(agora + 86400000L * 30));
	}

	private static byte[] emitirCertificadoAtributo(PkiTeste.Entidade aa, X509Certificate titular, String urlLcr, Date inicio, Date fim) throws Exception {
		// The holder is built from the holder's certificate and the issuer from the AA subject
		// name, re-encoded as a Bouncy Castle X500Name. The serial comes from System.nanoTime.
		X509v2AttributeCertificateBuilder gerador = new X509v2AttributeCertificateBuilder(
				new AttributeCertificateHolder(new JcaX509CertificateHolder(titular)),
				new AttributeCertificateIssuer(X500Name.getInstance(aa.certificado.getSubjectX500Principal().getEncoded())),
				BigInteger.valueOf(System.nanoTime()), inicio, fim);
		// Adds one UTF8String attribute under a fixed OID.
		gerador.addAttribute(new ASN1ObjectIdentifier("2.16.76.1.10.2"), new DERUTF8String("atributo de teste"));
		// Adds the authority key identifier taken from the AA certificate and a distribution point
		// carrying the given CRL URL.
		gerador.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(aa.certificado));
		gerador.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
				new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, urlLcr))), null, null) }));
		// Signed with the AA private key through the BC provider using PkiTeste.ALGORITMO, and the
		// DER bytes are returned.
		return gerador.build(new JcaContentSignerBuilder(PkiTeste.ALGORITMO).setProvider("BC").build(aa.getChavePrivada())).getEncoded();
	}

	/**
	 * Reduces status entries to their message keys so the tests can check membership with
	 * contains.
	 */
	private static List<String> chaves(List<ChaveDescricao> lista) {
		List<String> chaves = new ArrayList<String>();
		for (ChaveDescricao chave : lista) {
			chaves.add(chave.getChave());
		}
		return chaves;
	}

	/**
	 * Binds the loopback on port 0 to get a free ephemeral port. Each request path is looked up in
	 * arquivos: a missing path gets 404 with -1, meaning no body, and a found one gets 200 with
	 * its exact length. The returned URL ends in a slash, so base + aa.crl is served from /aa.crl.
	 */
	private String iniciarServidor() throws Exception {
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidor.createContext("/", troca -> {
			byte[] dados = arquivos.get(troca.getRequestURI().getPath());
			if (dados == null) {
				troca.sendResponseHeaders(404, -1);
			} else {
				troca.sendResponseHeaders(200, dados.length);
				troca.getResponseBody().write(dados);
			}
			// Closing the exchange ends the response, so the client does not wait for more.
			troca.close();
		});
		servidor.start();
		return "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
	}
}
