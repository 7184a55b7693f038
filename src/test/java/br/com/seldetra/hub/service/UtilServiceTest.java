/*
 * Checks that UtilService.juntarAssinaturas merges detached CMS signatures of one document into a
 * single attached CMS. Two detached signatures are made through AssinadorCMSService with the
 * PKCS#12 signer that HubServicoTeste sets up. They are passed as streams together with the
 * document, and the merged result is then verified and inspected.
 */
package br.com.seldetra.hub.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import br.com.seldetra.hub.request.AssinaturaHashPkcs12Request;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** Junção de assinaturas CMS destacadas do mesmo documento numa CMS anexada. */
public class UtilServiceTest extends HubServicoTeste {

	private static final byte[] DOCUMENTO = "contrato".getBytes(StandardCharsets.UTF_8);

	@Autowired
	private UtilService servico;

	@Autowired
	private AssinadorCMSService assinadorCMS;

	@Test
	public void juntaAssinaturasEAnexaDocumento() throws Exception {
		// Each pass builds a fresh request with the same values, so both signatures come from the
		// same signer over the same input. The hash entry is DOCUMENTO itself, base64-encoded.
		List<byte[]> destacadas = new ArrayList<byte[]>();
		for (int i = 0; i < 2; i++) {
			AssinaturaHashPkcs12Request requisicao = new AssinaturaHashPkcs12Request();
			requisicao.setSignatario(CPF);
			requisicao.setPerfil("BASICA");
			requisicao.setFormatoDados("Base64");
			requisicao.setAlgoritmoHash("SHA256");
			requisicao.setFormatoAssinatura("DETACHED");
			requisicao.setHashes(Arrays.asList(Base64.getEncoder().encodeToString(DOCUMENTO)));
			destacadas.add(Base64.getDecoder().decode(assinadorCMS.assinarHashPkcs12(requisicao, SENHA_BASE64).getAssinaturas().get(0)));
		}

		byte[] juntas = ler(servico.juntarAssinaturas(streams(destacadas.get(0), destacadas.get(1)), streams(DOCUMENTO).get(0)));

		// Null content means the merged CMS must carry the document itself. verificarCms then
		// checks every signer info against ASSINANTE's certificate.
		CMSSignedData cms = verificarCms(juntas, null);
		assertEquals(2, cms.getSignerInfos().size());
		assertArrayEquals(DOCUMENTO, (byte[]) cms.getSignedContent().getContent());
	}
}
