/*
 * Boots the whole application on a fixed free port and drives it over HTTP with TestRestTemplate.
 * Configuracao runs before the context starts: it issues a test PKI, starts the timestamp stub on
 * an ephemeral port, writes a PKCS#12 for the signer and injects their locations as properties.
 * The stub lives in a static field shared by all tests. The health test stops it midway, so later
 * tests in the class find it down, and pararCarimbo stops it again after the class.
 */
package br.com.seldetra.hub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.seldetra.hub.model.AssinaturaPKCS12PDF;
import br.com.seldetra.hub.model.DocumentoPdfAssinado;
import br.com.seldetra.hub.model.ResultadoOperacaoAssinaturaDTO;
import br.com.seldetra.hub.service.AssinadorPDFService;
import br.com.seldetra.hub.service.HubServicoTeste;
import br.com.seldetra.teste.PkiTeste;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

import stubs.tsa.ServidorCarimbo;

/**
 * Sobe o HUB-SDK inteiro numa porta livre (server.port, que a sonda local usa) e verifica pelo HTTP: saúde e sondas
 * (com o serviço de saúde do carimbo do tempo no ar e fora do ar), a recusa da licença, o cabeçalho ausente e o
 * download do PDF assinado por operação e hash.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = HubSdkApplication.class, webEnvironment = WebEnvironment.DEFINED_PORT)
@ContextConfiguration(initializers = HubSdkApplicationTest.Configuracao.class)
public class HubSdkApplicationTest {

	/**
	 * One signer number ties together the pkcs12.certificados[0] entry, the issued certificate and
	 * the request bodies.
	 */
	private static final String CPF = "12345678909";

	/** Servidor de carimbo do tempo de teste (stubs/tsa): GET /health responde 200 enquanto está no ar. */
	private static ServidorCarimbo carimbo;

	/**
	 * As an ApplicationContextInitializer it runs before the context refreshes, so the ports and
	 * paths it computes are already properties when beans read them; any error becomes
	 * IllegalStateException and stops the context from starting.
	 */
	public static class Configuracao implements ApplicationContextInitializer<ConfigurableApplicationContext> {
		@Override
		public void initialize(ConfigurableApplicationContext contexto) {
			try {
				PkiTeste pki = new PkiTeste();
				PkiTeste.Entidade tsa = pki.emitirTSA("Carimbo do Tempo de Teste");
				carimbo = new ServidorCarimbo(tsa.getChavePrivada(), tsa.cadeia, null);
				// Port 0 lets the stub choose a free port; the value returned builds both the /tsa
				// URL and the /health probe URL.
				int portaCarimbo = carimbo.iniciarHttp("127.0.0.1", 0);
				File p12 = File.createTempFile("hub-pkcs12", ".p12");
				p12.deleteOnExit();
				HubServicoTeste.gravarPkcs12Legado(p12, "assinante", pki.emitirPessoa("Fulano de Tal", CPF, "fulano@teste.br"), PkiTeste.SENHA);
				String url = "http://127.0.0.1:" + portaCarimbo;
				// server.port is taken from portaLivre because DEFINED_PORT binds exactly that
				// value.
				TestPropertyValues.of("server.port=" + portaLivre(), "pdde.url=" + url + "/tsa", "pdde.probe=" + url + "/health",
						"pkcs12.certificados[0].signatario=" + CPF, "pkcs12.certificados[0].diretorio=" + p12.getAbsolutePath())
						.applyTo(contexto);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Autowired
	private TestRestTemplate http;

	@Autowired
	private AssinadorPDFService assinadorPDFService;

	@AfterClass
	public static void pararCarimbo() {
		carimbo.parar();
	}

	@Test
	public void saudeESondasRespondemEReportamFalhaDoCarimbo() {
		assertEquals(HttpStatus.OK, http.getForEntity("/health/liveness", Map.class).getStatusCode());
		assertEquals(HttpStatus.OK, http.getForEntity("/v1/probe/hub", Map.class).getStatusCode());
		assertEquals(HttpStatus.OK, http.getForEntity("/v1/probe/timestamp", Map.class).getStatusCode());
		assertEquals(HttpStatus.OK, http.getForEntity("/health/readiness", Map.class).getStatusCode());

		// With the stub down its /health stops answering; the timestamp probe and readiness are
		// then expected to answer 500, and readiness must name the carimbo do tempo.
		carimbo.parar();
		ResponseEntity<Map> sonda = http.getForEntity("/v1/probe/timestamp", Map.class);
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, sonda.getStatusCode());
		// Here statusCode is compared as the string "500", while the error bodies below carry
		// status as the number 500.
		assertEquals("500", sonda.getBody().get("statusCode"));
		ResponseEntity<Map> prontidao = http.getForEntity("/health/readiness", Map.class);
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, prontidao.getStatusCode());
		assertTrue(String.valueOf(prontidao.getBody().get("message")).contains("carimbo do tempo"));
	}

	@Test
	public void operacaoLicenciadaRecusadaSemLicenca() {
		HttpHeaders cabecalhos = new HttpHeaders();
		cabecalhos.setContentType(MediaType.APPLICATION_JSON);
		// The pfx header carries the PKCS#12 password in Base64, so header validation passes and
		// the request reaches the license check, which must refuse it with
		// excecao.hub.license.cms; the hash is 32 bytes, the SHA-256 length.
		cabecalhos.set("pfx", Base64.getEncoder().encodeToString(PkiTeste.SENHA.getBytes()));
		String corpo = "{\"signatario\":\"" + CPF + "\",\"perfil\":\"BASICA\",\"formatoDados\":\"Base64\",\"algoritmoHash\":\"SHA256\","
				+ "\"hashes\":[\"" + Base64.getEncoder().encodeToString(new byte[32]) + "\"]}";
		ResponseEntity<Map> resposta = http.postForEntity("/v1/pkcs12/assinaturas", new HttpEntity<String>(corpo, cabecalhos), Map.class);
		assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, resposta.getStatusCode());
		assertEquals(500, resposta.getBody().get("status"));
		assertEquals("excecao.hub.license.cms", resposta.getBody().get("chave"));
	}

	@Test
	public void cabecalhoAusenteRespondido400AntesDaLicenca() {
		HttpHeaders cabecalhos = new HttpHeaders();
		cabecalhos.setContentType(MediaType.APPLICATION_JSON);
		// Empty JSON and no pfx header: expected to fail with 400 naming the header, before any
		// license check could yield 500.
		ResponseEntity<Map> resposta = http.postForEntity("/v1/pkcs12/assinaturas", new HttpEntity<String>("{}", cabecalhos), Map.class);
		assertEquals(HttpStatus.BAD_REQUEST, resposta.getStatusCode());
		assertEquals("excecao.hub.header.invalido", resposta.getBody().get("chave"));
		assertTrue(String.valueOf(resposta.getBody().get("mensagem")).contains("pfx"));
	}

	@Test
	public void pdfAssinadoBaixadoPorOperacaoEHash() throws Exception {
		AssinaturaPKCS12PDF dados = new AssinaturaPKCS12PDF();
		dados.setSignatario(CPF);
		dados.setPerfil("BASICA");
		dados.setAlgoritmoHash("SHA256");
		// Signing goes through the injected service, not HTTP; the downloads below then expect the
		// HTTP layer of the same context to find the stored operation by its identifier and
		// document hash.
		ResultadoOperacaoAssinaturaDTO resultado = assinadorPDFService.assinar(dados,
				Base64.getEncoder().encodeToString(PkiTeste.SENHA.getBytes()), null, null, new ByteArrayInputStream(HubServicoTeste.pdf()), null);
		DocumentoPdfAssinado documento = resultado.getDocumentos().get(0);

		ResponseEntity<byte[]> baixado = http.getForEntity("/v1/pdf/operacoes/" + resultado.getIdentificador() + "/assinaturas/"
				+ documento.getHash(), byte[].class);
		assertEquals(HttpStatus.OK, baixado.getStatusCode());
		assertArrayEquals(documento.getConteudo(), baixado.getBody());
		assertTrue(baixado.getHeaders().getFirst("Content-Disposition").contains(documento.getHash() + ".pdf"));
		try (PDDocument assinado = PDDocument.load(baixado.getBody())) {
			assertEquals(1, assinado.getSignatureDictionaries().size());
		}

		ResponseEntity<String> operacao = http.getForEntity("/v1/pdf/operacoes/" + resultado.getIdentificador(), String.class);
		assertEquals(HttpStatus.OK, operacao.getStatusCode());
		assertTrue(operacao.getBody().contains(documento.getHash()));
		// The operation listing must name the document hash but leave out any conteudo field.
		assertFalse(operacao.getBody().contains("conteudo"));

		// An unknown operation with a real hash answers 400 with the download-expired key, the
		// same as asking for the operation alone.
		ResponseEntity<Map> expirado = http.getForEntity("/v1/pdf/operacoes/OPERACAO-INEXISTENTE/assinaturas/" + documento.getHash(), Map.class);
		assertEquals(HttpStatus.BAD_REQUEST, expirado.getStatusCode());
		assertEquals("excecao.hub.pdf.documento.download.expirado", expirado.getBody().get("chave"));
	}

	@Test
	public void operacaoInexistenteRespondida400() {
		ResponseEntity<Map> resposta = http.getForEntity("/v1/pdf/operacoes/OPERACAO-INEXISTENTE", Map.class);
		assertEquals(HttpStatus.BAD_REQUEST, resposta.getStatusCode());
		assertEquals("excecao.hub.pdf.documento.download.expirado", resposta.getBody().get("chave"));
	}

	/**
	 * Binds port 0 on loopback to get a free port from the OS and closes the socket on return, so
	 * the server can bind it.
	 */
	private static int portaLivre() throws Exception {
		try (ServerSocket socket = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		}
	}
}
