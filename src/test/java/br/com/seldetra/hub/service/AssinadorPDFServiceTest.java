/*
 * Runs the two-step PDF flow of AssinadorPDFService. Initialization over a PDF stream returns
 * per-document data keyed by the requested nonce, the inherited finalizar helper turns it into a
 * finalization request, and the signed PDF comes back under the same nonce. The class also stamps
 * a PDF with a document timestamp and checks the refusals for a reused finalization and for a
 * profile not accepted for PDF.
 */
package br.com.seldetra.hub.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.com.seldetra.hub.exception.HubException;
import br.com.seldetra.hub.exception.PerfilAssinaturaInvalidoException;
import br.com.seldetra.hub.model.AssinaturaInicializada;
import br.com.seldetra.hub.model.DocumentoPdfAssinado;
import br.com.seldetra.hub.model.ResultadoOperacaoAssinaturaDTO;
import br.com.seldetra.hub.request.FinalizarAssinaturaPkcs1Request;
import br.com.seldetra.hub.request.InicializarAssinaturaPkcs1RequestPDF;
import br.com.seldetra.hub.response.InicializarAssinaturaPkcs1Response;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

/** PDF em dois passos (PKCS#1), carimbo do tempo de documento e os erros de operação e perfil desconhecidos. */
public class AssinadorPDFServiceTest extends HubServicoTeste {

	@Autowired
	private AssinadorPDFService servico;

	@Test
	public void pkcs1InicializarCifrarFinalizar() throws Exception {
		InicializarAssinaturaPkcs1Response inicializada = servico.inicializarAssinaturaPkcs1(requisicao("BASICA"), streams(pdf()), null,
				null, null);
		assertEquals("PDF", inicializada.getPadrao());
		AssinaturaInicializada dado = inicializada.getAssinaturasInicializadas().get(0);
		// The per-document nonce is the one passed in setNonces, which lets the caller match
		// signed output to its input.
		assertEquals("documento-1", dado.getNonce());

		// The request uses the operation nonce from the response plus the data of the single
		// document.
		FinalizarAssinaturaPkcs1Request finalizar = finalizar(inicializada.getNonce(), dado);
		ResultadoOperacaoAssinaturaDTO resultado = servico.finalizarAssinaturaPkcs1(finalizar);

		DocumentoPdfAssinado documento = resultado.getDocumentos().get(0);
		assertEquals("documento-1", documento.getNonce());
		verificarPdf(documento.getConteudo());

		// O contexto é descartado depois da finalização: o mesmo nonce não finaliza de novo.
		try {
			servico.finalizarAssinaturaPkcs1(finalizar);
			fail();
		} catch (HubException e) {
			// A repeated finalization must answer 400 with excecao.hub.contexto.cache.
			assertEquals("excecao.hub.contexto.cache", e.getChave());
			assertEquals(HttpStatus.BAD_REQUEST, e.getStatusCode());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void carimboDeDocumento() throws Exception {
		// Both leading arguments are null, with one PDF, SHA256 and base64 output; the result is
		// cast to a list holding one stamped PDF per input stream.
		List<byte[]> carimbados = (List<byte[]>) servico.carimbarPDF(null, null, streams(pdf()), null, null, "SHA256", "base64");
		byte[] carimbado = carimbados.get(0);
		try (PDDocument documento = PDDocument.load(carimbado)) {
			PDSignature carimbo = documento.getSignatureDictionaries().get(0);
			// ETSI.RFC3161 marks a document timestamp: the signature contents are a bare timestamp
			// token, validated with the TSA certificate, whose imprint must be SHA-256 of the
			// PDF's signed byte ranges.
			assertEquals("ETSI.RFC3161", carimbo.getSubFilter());
			TimeStampToken token = new TimeStampToken(new CMSSignedData(carimbo.getContents(carimbado)));
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(TSA.certificado));
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(carimbo.getSignedContent(carimbado)),
					token.getTimeStampInfo().getMessageImprintDigest());
		}
	}

	@Test
	public void perfilForaDosAceitosParaPdfRecusado() throws Exception {
		try {
			// ADRV is a profile the PDF flow must refuse at initialization.
			servico.inicializarAssinaturaPkcs1(requisicao("ADRV"), streams(pdf()), null, null, null);
			fail();
		} catch (PerfilAssinaturaInvalidoException e) {
			assertEquals("excecao.hub.assinatura.perfil", e.getChave());
		}
	}

	/**
	 * Builds a single-document request with Base64 in and out, SHA256 and the signer's
	 * certificate; the nonce documento-1 is what the test expects back.
	 */
	private static InicializarAssinaturaPkcs1RequestPDF requisicao(String perfil) throws Exception {
		InicializarAssinaturaPkcs1RequestPDF requisicao = new InicializarAssinaturaPkcs1RequestPDF();
		requisicao.setPerfil(perfil);
		requisicao.setAlgoritmoHash("SHA256");
		requisicao.setFormatoDadosEntrada("base64");
		requisicao.setFormatoDadosSaida("base64");
		requisicao.setCertificado(certificadoBase64());
		requisicao.setNonces(Arrays.asList("documento-1"));
		return requisicao;
	}
}
