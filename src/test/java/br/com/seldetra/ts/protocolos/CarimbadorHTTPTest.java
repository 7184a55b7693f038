/*
 * Tests CarimbadorHTTP against two stub time-stamp servers started once per class. One requires
 * the user and password set through setAutenticacao, and the other stamps with a fixed policy. A
 * plain JDK HttpServer and a ServerSocket that never answers stand in for misbehaving servers.
 * Each test builds its client through the carimbador helper, which sets the credentials the first
 * stub expects. It then checks either the returned stamp or the key of the ExcecaoTS that is
 * thrown.
 */
package br.com.seldetra.ts.protocolos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.seldetra.comuns.net.excecoes.ExcecaoAbrirConexao;
import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.ts.base.ContextoRequisicao;
import br.com.seldetra.ts.enums.FormatoDados;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.Resposta;
import br.com.seldetra.x509.carimbo.enums.PKIStatus;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.ByteArrayInputStream;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.tsa.ServidorCarimbo;

public class CarimbadorHTTPTest {

	private static final byte[] DOCUMENTO = "documento a carimbar".getBytes();
	private static ServidorCarimbo tsa;
	private static ServidorCarimbo tsaOutraPolitica;
	private static String endereco;
	private static String enderecoOutraPolitica;

	@BeforeClass
	public static void iniciarTsa() throws Exception {
		PkiTeste.Entidade entidade = new PkiTeste().emitirTSA("TSA HTTP");
		tsa = new ServidorCarimbo(entidade.getChavePrivada(), entidade.cadeia, null);
		tsa.setAutenticacao("usuario", "senha");
		endereco = "127.0.0.1:" + tsa.iniciarHttp("127.0.0.1", 0) + "/tsa";
		tsaOutraPolitica = new ServidorCarimbo(entidade.getChavePrivada(), entidade.cadeia, null);
		// Stamps from this server carry 1.2.3.4.99, which differs from the policy the first test
		// reads from the default server.
		tsaOutraPolitica.setPoliticaFixa("1.2.3.4.99");
		enderecoOutraPolitica = "http://127.0.0.1:" + tsaOutraPolitica.iniciarHttp("127.0.0.1", 0) + "/tsa";
	}

	@AfterClass
	public static void pararTsa() {
		tsa.parar();
		tsaOutraPolitica.parar();
	}

	private static CarimbadorHTTP carimbador(String servidor) throws ExcecaoTS {
		CarimbadorHTTP carimbador = new CarimbadorHTTP();
		carimbador.setServidor(servidor);
		carimbador.setParametrosAutenticacao("usuario", "senha");
		return carimbador;
	}

	private static ContextoRequisicao contextoHash() throws Exception {
		ContextoRequisicao contexto = new ContextoRequisicao(FormatoDados.HASH);
		contexto.addHash(MessageDigest.getInstance("SHA-1").digest(DOCUMENTO));
		return contexto;
	}

	@Test
	public void carimbaDocumentoComVerificacaoDaResposta() throws Exception {
		// In DOCUMENTO format the test passes raw bytes and only chooses the algorithm, so the
		// assertion below expects the stamp to hold the SHA-256 of those bytes, not a hash the
		// test supplied.
		ContextoRequisicao contexto = new ContextoRequisicao(FormatoDados.DOCUMENTO);
		contexto.setAlgoritmoHash(AlgoritmoHash.SHA256);
		contexto.addConteudo(new ByteArrayInputStream(DOCUMENTO));

		List<Carimbo> carimbos = carimbador(endereco).carimbar(contexto);

		assertEquals(1, carimbos.size());
		Carimbo carimbo = carimbos.get(0);
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DOCUMENTO), carimbo.getTSTInfo().getHash());
		// No fixed policy is set on tsa, yet this OID is expected. The CN is the name given to
		// emitirTSA.
		assertEquals("1.3.6.1.4.1.14975.2.1.0", carimbo.getTSTInfo().getPolicyID());
		assertEquals("TSA HTTP", carimbo.getCertificado().getAssuntoCN());
	}

	@Test
	public void respostaSemVerificacaoAceitaPoliticaDiferenteQueAVerificacaoRecusa() throws Exception {
		// With false the Resposta list comes back and the reply carrying the foreign policy has
		// status SUCESSO, whereas the one-argument overload below rejects that same reply.
		List<Resposta> respostas = carimbador(enderecoOutraPolitica).carimbar(contextoHash(), false);
		assertEquals(PKIStatus.SUCESSO, respostas.get(0).getStatus());
		assertEquals("1.2.3.4.99", respostas.get(0).getCarimbo().getTSTInfo().getPolicyID());

		try {
			carimbador(enderecoOutraPolitica).carimbar(contextoHash());
			fail("carimbo com política diferente da pedida foi aceito");
		} catch (ExcecaoTS e) {
			assertEquals("excecao.ts.requisicao.resposta", e.getChave());
		}
	}

	@Test
	public void credencialRecusadaChegaComoAberturaDeConexaoComCodigo401() throws Exception {
		// Built by hand instead of through the helper, so that a wrong password can be set.
		CarimbadorHTTP carimbador = new CarimbadorHTTP();
		carimbador.setServidor(endereco);
		carimbador.setParametrosAutenticacao("usuario", "errada");
		try {
			carimbador.carimbar(contextoHash());
			fail("credencial errada aceita");
		} catch (ExcecaoTS e) {
			// The server's 401 surfaces as a communication error. Its cause, an
			// ExcecaoAbrirConexao, carries the status code in its message.
			assertEquals("excecao.ts.http.comunicacao", e.getChave());
			assertTrue(e.getCause() instanceof ExcecaoAbrirConexao);
			assertTrue(e.getCause().getMessage().contains("401"));
		}
	}

	@Test
	public void respostaDeOutroTipoDeConteudoERecusada() throws Exception {
		// The handler answers every path with an HTML body and status 200, so only the content
		// type separates it from a valid reply.
		HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		html.createContext("/", troca -> {
			byte[] corpo = "<html></html>".getBytes();
			troca.getResponseHeaders().set("Content-Type", "text/html");
			troca.sendResponseHeaders(200, corpo.length);
			troca.getResponseBody().write(corpo);
			troca.close();
		});
		html.start();
		try {
			carimbador("127.0.0.1:" + html.getAddress().getPort()).carimbar(contextoHash());
			fail("resposta text/html aceita");
		} catch (ExcecaoTS e) {
			assertEquals("excecao.ts.http.mimetype", e.getChave());
			// The message must name the type received. It also serves as the assertion's failure
			// text.
			assertTrue(e.getMessage(), e.getMessage().contains("text/html"));
		} finally {
			html.stop(0);
		}
	}

	@Test
	public void servidorQueNaoRespondeEstouraOTempo() throws Exception {
		// Bound with a backlog of one but never accepting, the socket still lets the operating
		// system complete the TCP connection. The client then waits for a reply that never comes.
		// The try block keeps the socket open for the whole call.
		try (ServerSocket mudo = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			CarimbadorHTTP carimbador = carimbador("127.0.0.1:" + mudo.getLocalPort());
			carimbador.setTimeOut(300);
			try {
				carimbador.carimbar(contextoHash());
				fail("sem resposta e sem erro");
			} catch (ExcecaoTS e) {
				assertEquals("excecao.ts.comunicacao.timeout", e.getChave());
			}
		}
	}
}
