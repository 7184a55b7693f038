/*
 * Checks VerificadorCadeia on PkiTeste chains across eight cases: revocation by a CRL fetched over
 * a loopback HttpServer, and revocation by OCSP from a child openssl ocsp process. It also covers
 * a responder that does not answer, no revocation source, expiry, an untrusted root, an
 * intermediate fetched through AIA, and an intermediate without cRLSign. Per-test state is the
 * arquivos map of served paths, the download counter, and the server and process handles, which
 * @After shuts down. verificador and verificadorOcsp wire the verifier, and chaves turns status
 * entries into message keys.
 */
package br.com.seldetra.x509.verificador.cadeia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import br.com.seldetra.comuns.status.StatusCadeiaVerificacao;
import br.com.seldetra.comuns.status.StatusCertificadoVerificacao;
import br.com.seldetra.comuns.status.base.ChaveDescricao;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.cache.CacheX509CertificadoEmMemoria;
import br.com.seldetra.x509.lcr.BaixadorDeLCR;
import br.com.seldetra.x509.lcr.cache.CacheX509LCREmMemoria;
import br.com.seldetra.x509.ocsp.ClienteOCSP;
import br.com.seldetra.x509.verificador.ocsp.VerificadorOCSP;

/**
 * Verificação de cadeia com revogação: por LCR baixada do ponto de distribuição (servidor HTTP no loopback) e por OCSP
 * (respondedor {@code openssl ocsp}).
 */
public class VerificadorCadeiaTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private HttpServer servidorLcr;
	private Process respondedorOcsp;
	/**
	 * The server thread reads this map while the test writes it, so it is a concurrent map.
	 */
	private final Map<String, byte[]> arquivos = new ConcurrentHashMap<String, byte[]>();
	/**
	 * Counts every request the server receives, whether the path is found or not.
	 */
	private final AtomicInteger downloads = new AtomicInteger();

	/**
	 * Stops the server at once and kills openssl, waiting for it to exit so its port is free
	 * before the next test.
	 */
	@After
	public void parar() throws Exception {
		if (servidorLcr != null) {
			servidorLcr.stop(0);
		}
		if (respondedorOcsp != null) {
			respondedorOcsp.destroyForcibly().waitFor();
		}
	}

	@Test
	public void revogacaoPorLcr() throws Exception {
		String base = iniciarServidorLcr();
		// PkiTeste gets the server's base URL as its first argument and no OCSP URL.
		PkiTeste pki = new PkiTeste(base, null);
		PkiTeste.Entidade valido = pki.emitirPessoa("Valido", "11111111111", "v@teste.br");
		PkiTeste.Entidade revogado = pki.emitirPessoa("Revogado", "22222222222", "r@teste.br");
		arquivos.put("/" + PkiTeste.LCR_RAIZ, pki.lcr(pki.raiz).getEncoded());
		// The intermediate's CRL lists the revoked person, and the root's CRL lists no
		// certificate.
		arquivos.put("/" + PkiTeste.LCR_AC, pki.lcr(pki.ac, revogado.certificado).getEncoded());

		StatusCadeiaVerificacao status = verificador(pki, true).verificarCadeia(new X509Certificado(valido.certificado));
		assertEquals(StatusVerificacaoEnum.VALIDO, status.getStatusVerificacao());
		// At least the root and intermediate CRLs were requested. The counter also counts 404s, so
		// this is only a lower bound.
		assertTrue(downloads.get() >= 2);

		// A new verifier with empty caches, so the revoked case downloads its CRLs anew.
		status = verificador(pki, true).verificarCadeia(new X509Certificado(revogado.certificado));
		assertEquals(StatusVerificacaoEnum.INVALIDO, status.getStatusVerificacao());
		StatusCertificadoVerificacao final_ = status.getStatusEntidadeFinal();
		assertTrue(chaves(final_.getListaErros()).contains("erro.certificado.revogado"));
		// A revoked certificate carries a revocation status, whereas the OCSP valid case below
		// expects null.
		assertNotNull(final_.getStatusRevogacao());
	}

	@Test
	public void revogacaoPorOcsp() throws Exception {
		// The port is picked first so PkiTeste can be given the OCSP URL and openssl can be
		// started on that same port.
		int porta = portaLivre();
		PkiTeste pki = new PkiTeste(null, "http://127.0.0.1:" + porta + "/");
		PkiTeste.Entidade valido = pki.emitirPessoa("Valido", "11111111111", "v@teste.br");
		PkiTeste.Entidade revogado = pki.emitirPessoa("Revogado", "22222222222", "r@teste.br");
		// The responder must be up before the first verification.
		iniciarOpensslOcsp(pki, porta, valido, revogado);

		StatusCadeiaVerificacao status = verificadorOcsp(pki).verificarCadeia(new X509Certificado(valido.certificado));
		StatusCertificadoVerificacao final_ = status.getStatusEntidadeFinal();
		// A valid certificate needs an OCSP response, no error keys and no revocation status; its
		// overall status is not asserted.
		assertNotNull("sem resposta OCSP", final_.getDadosOCSP());
		assertTrue(chaves(final_.getListaErros()).isEmpty());
		assertNull(final_.getStatusRevogacao());

		status = verificadorOcsp(pki).verificarCadeia(new X509Certificado(revogado.certificado));
		assertEquals(StatusVerificacaoEnum.INVALIDO, status.getStatusVerificacao());
		final_ = status.getStatusEntidadeFinal();
		assertNotNull(final_.getDadosOCSP());
		assertTrue(chaves(final_.getListaErros()).contains("erro.certificado.revogado"));
	}

	/** Respondedor OCSP fora do ar: a consulta falha e o verificador OCSP não dá o certificado como válido. */
	@Test
	public void ocspSemRespostaNaoEValido() throws Exception {
		// Nothing listens on the free port, so the OCSP request cannot connect.
		PkiTeste pki = new PkiTeste(null, "http://127.0.0.1:" + portaLivre() + "/");
		PkiTeste.Entidade pessoa = pki.emitirPessoa("Fulano", "11111111111", "f@teste.br");

		// The OCSP verifier is called directly with the end certificate, its issuer and the
		// current date, outside any chain.
		StatusCertificadoVerificacao status = new VerificadorOCSP(null, new ClienteOCSP()).verificarCertificado(
				new X509Certificado(pessoa.certificado), new X509Certificado(pki.ac.certificado), new Date());

		assertEquals(StatusVerificacaoEnum.INVALIDO, status.getStatusVerificacao());
		assertTrue(chaves(status.getListaErros()).contains("excecao.x509.ocsp"));
	}

	@Test
	public void semLcrNemOcspEstadoIndefinido() throws Exception {
		PkiTeste pki = new PkiTeste();
		PkiTeste.Entidade pessoa = pki.emitirPessoa("Fulano", "11111111111", "f@teste.br");

		// With the no-argument PkiTeste and a CRL downloader set, the expected result is
		// VALIDO_COM_ALERTA with the undetermined-revocation alert, not INVALIDO.
		StatusCadeiaVerificacao status = verificador(pki, true).verificarCadeia(new X509Certificado(pessoa.certificado));
		assertEquals(StatusVerificacaoEnum.VALIDO_COM_ALERTA, status.getStatusVerificacao());
		assertTrue(chaves(status.getStatusEntidadeFinal().getListaAlertas()).contains("alerta.certificado.estado.revogacao.indefinido"));
	}

	@Test
	public void certificadoExpiradoOuRaizNaoConfiavel() throws Exception {
		PkiTeste pki = new PkiTeste();
		long agora = System.currentTimeMillis();
		// Validity runs from 20 to 10 days ago (86400000 ms a day), issued by the intermediate
		// with digitalSignature only.
		PkiTeste.Entidade expirado = pki.emitir(pki.ac, "CN=Expirado,O=ICP-Teste,C=BR", new Date(agora - 20 * 86400000L),
				new Date(agora - 10 * 86400000L), org.bouncycastle.asn1.x509.KeyUsage.digitalSignature, null, false, null);
		// No CRL downloader here, so the expected failure comes from the dates.
		VerificadorCadeia verificador = verificador(pki, false);
		StatusCadeiaVerificacao status = verificador.verificarCadeia(new X509Certificado(expirado.certificado));
		assertEquals(StatusVerificacaoEnum.INVALIDO, status.getStatusVerificacao());
		assertTrue(chaves(status.getStatusEntidadeFinal().getListaErros()).contains("erro.certificado.expirado"));

		// A second, unrelated PKI whose intermediate and root are added as known certificates but
		// not as trusted ones. The same verifier still trusts only the first root, so this chain
		// ends at an untrusted root.
		PkiTeste outra = new PkiTeste();
		PkiTeste.Entidade estranho = outra.emitirPessoa("Estranho", "33333333333", "e@teste.br");
		verificador.addCertificados(Arrays.asList(new X509Certificado(outra.ac.certificado), new X509Certificado(outra.raiz.certificado)));
		status = verificador.verificarCadeia(new X509Certificado(estranho.certificado));
		assertEquals(StatusVerificacaoEnum.INVALIDO, status.getStatusVerificacao());
	}

	/** A AC intermediária ausente é baixada do AIA (caIssuers), servida como um certificado DER e não como PKCS#7. */
	@Test
	public void cadeiaObtidaPorAiaEmCertificadoDer() throws Exception {
		// The server here delivers the intermediate certificate at /ac.cer, and PkiTeste itself
		// gets no URLs.
		String base = iniciarServidorLcr();
		PkiTeste pki = new PkiTeste();
		arquivos.put("/ac.cer", pki.ac.certificado.getEncoded());
		KeyPairGenerator geradorChaves = KeyPairGenerator.getInstance("RSA");
		geradorChaves.initialize(2048);
		KeyPair chaves = geradorChaves.generateKeyPair();
		long agora = System.currentTimeMillis();
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		// The end certificate is issued by the intermediate with the current millis as serial,
		// valid from yesterday for 30 days. It carries SKI, AKI, end-entity basic constraints and
		// signing key usage.
		JcaX509v3CertificateBuilder gerador = new JcaX509v3CertificateBuilder(pki.ac.certificado, BigInteger.valueOf(agora),
				new Date(agora - 86400000L), new Date(agora + 86400000L * 30), new X500Name("CN=Fulano por AIA,O=ICP-Teste,C=BR"), chaves.getPublic());
		gerador.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(chaves.getPublic()));
		gerador.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(pki.ac.certificado));
		gerador.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		gerador.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		// AIA caIssuers points at the intermediate's DER file on the server.
		gerador.addExtension(Extension.authorityInfoAccess, false, new DERSequence(
				new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, base + "ac.cer"))));
		X509Certificate certificado = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
				gerador.build(new JcaContentSignerBuilder(PkiTeste.ALGORITMO).setProvider("BC").build(pki.ac.getChavePrivada())));

		// The verifier knows only the root, so the intermediate can come only from the AIA
		// download enabled below.
		VerificadorCadeia verificador = new VerificadorCadeia(new CacheX509LCREmMemoria(), new CacheX509CertificadoEmMemoria());
		verificador.addCertificados(Arrays.asList(new X509Certificado(pki.raiz.certificado)));
		verificador.setConfiaveis(Arrays.asList(new X509Certificado(pki.raiz.certificado)));
		verificador.setObterCertificadosPorAIA(true);
		StatusCadeiaVerificacao status = verificador.verificarCadeia(new X509Certificado(certificado));
		assertEquals(String.valueOf(status.getListaErros()), StatusVerificacaoEnum.VALIDO_COM_ALERTA, status.getStatusVerificacao());
	}

	/** AC intermediária sem o uso cRLSign: só um alerta de propósito, e a cadeia do certificado final fica válida com alerta. */
	@Test
	public void acSemUsoCrlSignApenasAlerta() throws Exception {
		PkiTeste pki = new PkiTeste();
		long agora = System.currentTimeMillis();
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		KeyPairGenerator geradorChaves = KeyPairGenerator.getInstance("RSA");
		geradorChaves.initialize(2048);
		KeyPair chavesAc = geradorChaves.generateKeyPair();
		// The intermediate is signed by the root with keyCertSign as its only key usage, so
		// cRLSign is absent; its serial is the current millis.
		JcaX509v3CertificateBuilder geradorAc = new JcaX509v3CertificateBuilder(pki.raiz.certificado, BigInteger.valueOf(agora),
				new Date(agora - 86400000L), new Date(agora + 86400000L * 365), new X500Name("CN=AC sem cRLSign,O=ICP-Teste,C=BR"), chavesAc.getPublic());
		geradorAc.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(chavesAc.getPublic()));
		geradorAc.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(pki.raiz.certificado));
		geradorAc.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		geradorAc.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign));
		X509Certificate ac = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
				geradorAc.build(new JcaContentSignerBuilder(PkiTeste.ALGORITMO).setProvider("BC").build(pki.raiz.getChavePrivada())));
		KeyPair chaves = geradorChaves.generateKeyPair();
		// The end certificate is signed with the intermediate's key, with serial millis + 1 so it
		// differs from the intermediate's.
		JcaX509v3CertificateBuilder gerador = new JcaX509v3CertificateBuilder(ac, BigInteger.valueOf(agora + 1),
				new Date(agora - 86400000L), new Date(agora + 86400000L * 30), new X500Name("CN=Fulano,O=ICP-Teste,C=BR"), chaves.getPublic());
		gerador.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(chaves.getPublic()));
		gerador.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(ac));
		gerador.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
		gerador.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		X509Certificate certificado = new JcaX509CertificateConverter().setProvider("BC").getCertificate(
				gerador.build(new JcaContentSignerBuilder(PkiTeste.ALGORITMO).setProvider("BC").build(chavesAc.getPrivate())));

		VerificadorCadeia verificador = new VerificadorCadeia(new CacheX509LCREmMemoria(), new CacheX509CertificadoEmMemoria());
		verificador.addCertificados(Arrays.asList(new X509Certificado(ac), new X509Certificado(pki.raiz.certificado)));
		verificador.setConfiaveis(Arrays.asList(new X509Certificado(pki.raiz.certificado)));
		// Revocation checking is off, so no CRL or OCSP source is needed for this chain.
		verificador.setValidarRevogacao(false);
		StatusCadeiaVerificacao status = verificador.verificarCadeia(new X509Certificado(certificado));
		assertEquals(String.valueOf(status.getListaErros()), StatusVerificacaoEnum.VALIDO_COM_ALERTA, status.getStatusVerificacao());
		assertTrue(chaves(status.getStatusEntidadeFinal().getListaAlertas()).contains("alerta.certificado.cadeia"));
	}

	/** Verificador com a cadeia da PKI, a raiz como confiável e, se pedido, o baixador de LCR. */
	private static VerificadorCadeia verificador(PkiTeste pki, boolean baixarLcr) throws Exception {
		// The downloader is built on the same cache the verifier was given.
		CacheX509LCREmMemoria cacheLcr = new CacheX509LCREmMemoria();
		VerificadorCadeia verificador = new VerificadorCadeia(cacheLcr, new CacheX509CertificadoEmMemoria());
		verificador.addCertificados(Arrays.asList(new X509Certificado(pki.ac.certificado), new X509Certificado(pki.raiz.certificado)));
		verificador.setConfiaveis(Arrays.asList(new X509Certificado(pki.raiz.certificado)));
		if (baixarLcr) {
			verificador.setBaixador(new BaixadorDeLCR(cacheLcr));
		}
		return verificador;
	}

	private static VerificadorCadeia verificadorOcsp(PkiTeste pki) throws Exception {
		VerificadorCadeia verificador = verificador(pki, false);
		// No CRL downloader is set, so revocation comes only from the OCSP verifier.
		verificador.setVerificadorOCSP(new VerificadorOCSP(null, new ClienteOCSP()));
		return verificador;
	}

	/**
	 * Reduces status entries to their message keys for contains checks.
	 */
	private static List<String> chaves(List<ChaveDescricao> lista) {
		List<String> chaves = new ArrayList<String>();
		for (ChaveDescricao chave : lista) {
			chaves.add(chave.getChave());
		}
		return chaves;
	}

	/** Servidor HTTP estático no loopback que serve as LCRs; devolve a URL base. */
	private String iniciarServidorLcr() throws Exception {
		servidorLcr = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servidorLcr.createContext("/", troca -> {
			byte[] dados = arquivos.get(troca.getRequestURI().getPath());
			// Counted before the lookup, so requests for missing paths also count.
			downloads.incrementAndGet();
			if (dados == null) {
				troca.sendResponseHeaders(404, -1);
			} else {
				// Every found file is sent with the CRL content type, including /ac.cer.
				troca.getResponseHeaders().set("Content-Type", "application/pkix-crl");
				troca.sendResponseHeaders(200, dados.length);
				troca.getResponseBody().write(dados);
			}
			troca.close();
		});
		servidorLcr.start();
		// The base URL ends with a slash and matches the keys of arquivos once a file name is
		// appended.
		return "http://127.0.0.1:" + servidorLcr.getAddress().getPort() + "/";
	}

	/** Respondedor {@code openssl ocsp} da AC intermediária (certificado de respondedor delegado), com o índice dos emitidos. */
	private void iniciarOpensslOcsp(PkiTeste pki, int porta, PkiTeste.Entidade valido, PkiTeste.Entidade revogado) throws Exception {
		// Writes the intermediate, the delegated responder certificate and its key as PEM into a
		// fresh folder, which is also the process's working directory.
		File dir = pasta.newFolder("ocsp");
		PkiTeste.Entidade respondedor = pki.emitirOCSP("Respondedor OCSP");
		PkiTeste.gravarPem(new File(dir, "ac.pem"), pki.ac.certificado);
		PkiTeste.gravarPem(new File(dir, "ocsp.pem"), respondedor.certificado);
		PkiTeste.gravarPem(new File(dir, "ocsp.key"), respondedor.getChavePrivada());
		// Index dates use the openssl ca format yyMMddHHmmssZ in UTC.
		SimpleDateFormat formato = new SimpleDateFormat("yyMMddHHmmss'Z'");
		formato.setTimeZone(TimeZone.getTimeZone("UTC"));
		try (PrintWriter indice = new PrintWriter(new File(dir, "index.txt"), "US-ASCII")) {
			// Each index line is tab-separated: status, expiry, revocation date (empty when
			// valid), serial in upper-case hex, file name and subject.
			indice.print("V\t" + formato.format(valido.certificado.getNotAfter()) + "\t\t"
					+ valido.certificado.getSerialNumber().toString(16).toUpperCase() + "\tunknown\t/CN=Valido\n");
			// The revoked entry dates its revocation one hour back (3600000 ms), with reason
			// keyCompromise.
			indice.print("R\t" + formato.format(revogado.certificado.getNotAfter()) + "\t"
					+ formato.format(new Date(System.currentTimeMillis() - 3600000L)) + ",keyCompromise\t"
					+ revogado.certificado.getSerialNumber().toString(16).toUpperCase() + "\tunknown\t/CN=Revogado\n");
		}
		File log = new File(dir, "ocsp.log");
		// -nmin 10 sets the next update ten minutes ahead, and -nrequest 2 makes openssl exit
		// after two requests. Its output goes to ocsp.log, which the loop below polls.
		respondedorOcsp = new ProcessBuilder("openssl", "ocsp", "-index", "index.txt", "-port", String.valueOf(porta), "-rsigner",
				"ocsp.pem", "-rkey", "ocsp.key", "-CA", "ac.pem", "-nmin", "10", "-nrequest", "2").directory(dir)
				.redirectErrorStream(true).redirectOutput(log).start();
		// Pronto quando anuncia a porta (uma conexão vazia de teste faria o openssl ocsp girar sem fim)
		long limite = System.currentTimeMillis() + 10000;
		while (!new String(Files.readAllBytes(log.toPath()), StandardCharsets.US_ASCII).contains("ACCEPT")) {
			// Gives up after ten seconds, or as soon as the process has died, and shows the log.
			if (System.currentTimeMillis() > limite || !respondedorOcsp.isAlive()) {
				throw new IllegalStateException("openssl ocsp não iniciou: " + new String(Files.readAllBytes(log.toPath())));
			}
			// Polls every 50 ms.
			Thread.sleep(50);
		}
	}

	/**
	 * Binds port 0 to get a free port and then closes it; another process can take that port
	 * before it is reused.
	 */
	private static int portaLivre() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
