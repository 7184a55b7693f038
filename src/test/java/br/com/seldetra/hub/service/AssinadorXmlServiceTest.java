/*
 * Signs a small XML document through AssinadorXmlService in two steps and through the KMS, with an
 * enveloped signature on the root node and exclusive canonicalization, and checks each output with
 * verificarXml. A third case clears tipoOperacao and expects a 400 HubException.
 */
package br.com.seldetra.hub.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.model.AssinaturaInicializada;
import br.com.seldetra.hub.model.ConfiguracaoAssinaturaXmlDTO;
import br.com.seldetra.hub.request.InicializarAssinaturaPkcs1RequestXML;
import br.com.seldetra.hub.response.InicializarAssinaturaPkcs1Response;
import br.com.seldetra.teste.PkiTeste;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/** XML em dois passos (PKCS#1) e pelo KMS de teste, assinatura enveloped validada com a chave do assinante. */
public class AssinadorXmlServiceTest extends HubServicoTeste {

	/**
	 * One-element document with an attribute and text, so the enveloped signature has content to
	 * cover.
	 */
	private static final byte[] XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nota><item valor=\"10\">caneta</item></nota>"
			.getBytes(StandardCharsets.UTF_8);

	@Autowired
	private AssinadorXmlService servico;

	@Test
	public void pkcs1InicializarCifrarFinalizar() throws Exception {
		InicializarAssinaturaPkcs1RequestXML inicializar = inicializarBasica();
		InicializarAssinaturaPkcs1Response inicializada = servico.inicializarAssinaturaPkcs1(inicializar, streams(XML), configuracao(), null);
		AssinaturaInicializada dado = inicializada.getAssinaturasInicializadas().get(0);
		assertEquals("xml-1", dado.getNonce());

		// Finalization returns one stream per signed document, each read with ler before
		// verification.
		List<InputStream> assinados = servico.finalizarAssinaturaPkcs1(finalizar(inicializada.getNonce(), dado));

		assertEquals(1, assinados.size());
		verificarXml(ler(assinados.get(0)));
	}

	@Test
	public void kmsAssinaXml() throws Exception {
		// Reuses the KMS test's signer data; the KMS credential, PIN and auth token come from
		// HubServicoTeste.
		List<InputStream> assinados = servico.assinarXmlKMS(PkiTeste.SENHA, "PIN", AUTH_TOKEN, streams(XML), AssinadorKmsServiceTest.dados(),
				configuracao(), null);
		verificarXml(ler(assinados.get(0)));
	}

	/** Configuração sem tipo de operação: erro 400 do hub, não uma NullPointerException. */
	@Test
	public void tipoOperacaoAusenteRecusadoCom400() throws Exception {
		InicializarAssinaturaPkcs1RequestXML inicializar = inicializarBasica();
		ConfiguracaoAssinaturaXmlDTO configuracao = configuracao();
		// Only tipoOperacao is cleared and every other setting stays as in the passing tests, so
		// the expected key points at that field alone.
		configuracao.setTipoOperacao(null);
		try {
			servico.inicializarAssinaturaPkcs1(inicializar, streams(XML), configuracao, null);
			fail();
		} catch (HubException e) {
			assertEquals("excecao.hub.xml.tipo.operecao", e.getChave());
			assertEquals(HttpStatus.BAD_REQUEST, e.getStatusCode());
		}
	}

	/**
	 * Settings shared by both signing routes: exclusive canonicalizer, signature under the root
	 * node, enveloped format and ASSINATURA operation.
	 */
	private static ConfiguracaoAssinaturaXmlDTO configuracao() {
		ConfiguracaoAssinaturaXmlDTO configuracao = new ConfiguracaoAssinaturaXmlDTO();
		configuracao.setCanonicalizador("EXCLUSIVO");
		configuracao.setPosicaoNodoSignature("NODO_RAIZ");
		configuracao.setFormatoAssinatura("ENVELOPED");
		configuracao.setTipoOperacao("ASSINATURA");
		return configuracao;
	}

	/**
	 * Single-document BASICA request with Base64 in and out and the signer's certificate; the
	 * nonce xml-1 comes back on the initialized data.
	 */
	private InicializarAssinaturaPkcs1RequestXML inicializarBasica() throws Exception {
		InicializarAssinaturaPkcs1RequestXML inicializar = new InicializarAssinaturaPkcs1RequestXML();
		inicializar.setPerfil("BASICA");
		inicializar.setAlgoritmoHash("SHA256");
		inicializar.setFormatoDadosEntrada("base64");
		inicializar.setFormatoDadosSaida("base64");
		inicializar.setCertificado(certificadoBase64());
		inicializar.setNonces(Arrays.asList("xml-1"));
		return inicializar;
	}
}
