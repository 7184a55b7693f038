/*
 * Tests CarimbadorTCP against a stub time-stamp server listening only on TCP, started once for the
 * class. Hash contexts come from GerenciadorDeCarimbadorTest.contexto, so hash i is the SHA-1 of
 * "arquivo i". The tests cover a plain batch, an optimized batch with a signed request, and a port
 * with no listener, checking in each case that results follow the order of the hashes.
 */
package br.com.seldetra.ts.protocolos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static br.com.seldetra.ts.base.GerenciadorDeCarimbadorTest.contexto;

import br.com.seldetra.teste.PkiTeste;
import br.com.seldetra.ts.base.ContextoRequisicao;
import br.com.seldetra.ts.excecoes.ExcecaoTS;
import br.com.seldetra.x509.carimbo.Carimbo;
import br.com.seldetra.x509.carimbo.Resposta;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.tsa.ServidorCarimbo;

public class CarimbadorTCPTest {

	/**
	 * Static so the second test can issue a person certificate from the same PKI that issued the
	 * TSA certificate.
	 */
	private static PkiTeste pki;
	private static ServidorCarimbo tsa;
	private static String endereco;

	@BeforeClass
	public static void iniciarTsa() throws Exception {
		pki = new PkiTeste();
		PkiTeste.Entidade entidade = pki.emitirTSA("TSA TCP");
		tsa = new ServidorCarimbo(entidade.getChavePrivada(), entidade.cadeia, null);
		endereco = "127.0.0.1:" + tsa.iniciarTcp("127.0.0.1", 0);
	}

	@AfterClass
	public static void pararTsa() {
		tsa.parar();
	}

	@Test
	public void carimbaCadaArquivoNumaConexao() throws Exception {
		CarimbadorTCP carimbador = new CarimbadorTCP();
		carimbador.setServidor(endereco);
		ContextoRequisicao contexto = contexto(2);

		List<Carimbo> carimbos = carimbador.carimbar(contexto);

		assertEquals(2, carimbos.size());
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(contexto.getHash(i), carimbos.get(i).getTSTInfo().getHash());
		}
	}

	@Test
	public void loteOtimizadoComRequisicaoAssinadaNumaSoConexao() throws Exception {
		PkiTeste.Entidade pessoa = pki.emitirPessoa("Fulano de Tal", "12345678909", "fulano@teste.br");
		CarimbadorTCP carimbador = new CarimbadorTCP();
		carimbador.setServidor(endereco);
		// Optimized batching and request signing are switched on together. Signing uses the
		// certificate and private key of a person issued by the same PKI.
		carimbador.setPermitirLoteOtimizado(true);
		carimbador.setAssinarRequisicao(true);
		carimbador.setCertificado(new X509Certificado(pessoa.certificado));
		carimbador.setChaveCertificado(pessoa.getChavePrivada());
		ContextoRequisicao contexto = contexto(4);

		// The two-argument overload returns Resposta objects, and each stamp is reached through
		// getCarimbo. Order must still match the hashes.
		List<Resposta> respostas = carimbador.carimbar(contexto, true);

		assertEquals(4, respostas.size());
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(contexto.getHash(i), respostas.get(i).getCarimbo().getTSTInfo().getHash());
		}
	}

	@Test
	public void servidorForaDoArRecusaAConexao() throws Exception {
		int porta;
		// The port is released before use, so the connection attempt below is refused and must map
		// to the initialization key.
		try (ServerSocket livre = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			porta = livre.getLocalPort();
		}
		CarimbadorTCP carimbador = new CarimbadorTCP();
		carimbador.setServidor("127.0.0.1:" + porta);
		try {
			carimbador.carimbar(contexto(1));
			fail("conexão recusada sem erro");
		} catch (ExcecaoTS e) {
			assertEquals("excecao.ts.tcp.inicializar", e.getChave());
		}
	}
}
