/*
 * Runs GerenciadorDeCarimbador against a local stub time-stamp server that listens on both HTTP
 * and TCP, and against a port where nothing listens. Class setup starts the stub once, records its
 * two ports and the closed one, and the stub is stopped after all tests. Each test builds the
 * manager from a list of clients made by the http and tcp helpers. It then checks either the
 * stamps returned for several hashes, or the error key when no client can connect. The contexto
 * helper is public so that the TCP client test can reuse it.
 */
package br.com.seldetra.ts.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.ts.enums.FormatoDados;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.ts.protocolos.CarimbadorHTTP;
import br.com.seldetra.ts.protocolos.CarimbadorTCP;
import br.com.seldetra.x509.carimbo.Carimbo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.tsa.ServidorCarimbo;

public class GerenciadorDeCarimbadorTest {

	private static ServidorCarimbo tsa;
	private static int portaHttp;
	private static int portaTcp;
	private static int portaFechada;

	@BeforeClass
	public static void iniciarTsa() throws Exception {
		PkiTeste.Entidade entidade = new PkiTeste().emitirTSA("TSA Gerenciador");
		tsa = new ServidorCarimbo(entidade.getChavePrivada(), entidade.cadeia, null);
		portaHttp = tsa.iniciarHttp("127.0.0.1", 0);
		portaTcp = tsa.iniciarTcp("127.0.0.1", 0);
		// Binding port 0 and closing the socket right away leaves a port number with no listener,
		// so connections to it are refused.
		try (ServerSocket livre = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			portaFechada = livre.getLocalPort();
		}
	}

	@AfterClass
	public static void pararTsa() {
		tsa.parar();
	}

	private static Carimbador http(int porta) throws ExcecaoTS {
		CarimbadorHTTP carimbador = new CarimbadorHTTP();
		carimbador.setServidor("127.0.0.1:" + porta + "/tsa");
		return carimbador;
	}

	private static Carimbador tcp(int porta) throws ExcecaoTS {
		CarimbadorTCP carimbador = new CarimbadorTCP();
		carimbador.setServidor("127.0.0.1:" + porta);
		return carimbador;
	}

	/** Contexto com os hashes SHA-1 de {@code quantidade} arquivos. */
	public static ContextoRequisicao contexto(int quantidade) throws Exception {
		ContextoRequisicao contexto = new ContextoRequisicao(FormatoDados.HASH);
		for (int i = 0; i < quantidade; i++) {
			// Entry i is the SHA-1 of "arquivo i", so six files give six distinct 20-byte hashes
			// in index order.
			contexto.addHash(MessageDigest.getInstance("SHA-1").digest(("arquivo " + i).getBytes()));
		}
		return contexto;
	}

	@Test
	public void passaAoProximoServidorQuandoUmFalhaEDevolveNaOrdemDosArquivos() throws Exception {
		// The client on the closed port comes first in the list, yet six stamps are expected, each
		// matching the hash at the same index.
		GerenciadorDeCarimbador gerenciador = new GerenciadorDeCarimbador(
				Arrays.asList(http(portaFechada), http(portaHttp), tcp(portaTcp)));
		gerenciador.setMultiThread(true);
		gerenciador.setNumeroThreads(3);
		ContextoRequisicao contexto = contexto(6);

		List<Carimbo> carimbos = gerenciador.carimbar(contexto);

		assertEquals(6, carimbos.size());
		for (int i = 0; i < 6; i++) {
			assertArrayEquals(contexto.getHash(i), carimbos.get(i).getTSTInfo().getHash());
		}
	}

	@Test
	public void falhaQuandoNenhumServidorResponde() throws Exception {
		GerenciadorDeCarimbador gerenciador = new GerenciadorDeCarimbador(
				Arrays.asList(http(portaFechada), tcp(portaFechada)));
		try {
			gerenciador.carimbar(contexto(1), true);
			fail("carimbo sem servidor");
		} catch (ExcecaoTS e) {
			// This is the key the TCP client test also expects for a refused connection, and the
			// TCP client is last in this list.
			assertEquals("excecao.ts.tcp.inicializar", e.getChave());
		}
	}
}
