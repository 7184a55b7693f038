/*
 * Signs PDFs through AssinadorKmsService with the KMS credential, PIN and auth token from
 * HubServicoTeste, once for a single stream and once for a two-document batch, and checks each
 * result with verificarPdf.
 */
package br.com.seldetra.hub.service;

import static org.junit.Assert.assertEquals;

import br.com.seldetra.hub.model.AssinaturaKMSDTO;
import br.com.seldetra.hub.model.DocumentoPdfAssinado;
import br.com.seldetra.hub.model.ResultadoOperacaoAssinaturaDTO;
import br.com.seldetra.teste.PkiTeste;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** PDF assinado pelo KMS de teste: um documento e um lote. */
public class AssinadorKmsServiceTest extends HubServicoTeste {

	@Autowired
	private AssinadorKmsService servico;

	@Test
	public void kmsAssinaPdf() throws Exception {
		byte[] assinado = servico.assinarKMS(PkiTeste.SENHA, "PIN", AUTH_TOKEN, new ByteArrayInputStream(pdf()), null, dados(), null, null);
		verificarPdf(assinado);
	}

	@Test
	public void kmsAssinaLoteDePdfs() throws Exception {
		ResultadoOperacaoAssinaturaDTO resultado = servico.assinarLoteKMS(PkiTeste.SENHA, "PIN", AUTH_TOKEN, streams(pdf(), pdf()), null,
				dados(), null, null);
		// The batch of two streams must yield exactly two documents, each a valid signed PDF.
		assertEquals(2, resultado.getDocumentos().size());
		for (DocumentoPdfAssinado documento : resultado.getDocumentos()) {
			verificarPdf(documento.getConteudo());
		}
	}

	/**
	 * Package-visible so the XML test reuses the same signer, BASICA profile and SHA256 for its
	 * KMS case.
	 */
	static AssinaturaKMSDTO dados() {
		AssinaturaKMSDTO dados = new AssinaturaKMSDTO();
		dados.setSignatario(CPF);
		dados.setPerfil("BASICA");
		dados.setAlgoritmoHash("SHA256");
		return dados;
	}
}
