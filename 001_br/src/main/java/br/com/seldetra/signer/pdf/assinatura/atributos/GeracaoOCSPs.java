package br.com.seldetra.signer.pdf.assinatura.atributos;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ConstantesDicionario;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.x509.ocsp.RespostaOCSPBasica;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.OutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSStream;
import org.bouncycastle.ocsp.OCSPRespGenerator;

/**
 * Classe usada para gerar atributos de OCSPs.
 */
public class GeracaoOCSPs extends GeracaoAtributo {

	public GeracaoOCSPs(final ContextoGeracao contexto) {
		super(contexto);
	}

	@Override
	public void gerarAtributoDSS() throws ExcecaoPDF {
		super.gerarAtributoDSS();

		for (RespostaOCSPBasica ocsp : contexto.getOcsps()) {
			try {
				// The DSS holds the full OCSP response (the basic response wrapped as successful). The
				// key is the SHA-1 of that encoding, matching the hashes of streams already in the DSS.
				final byte[] resposta = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, ocsp.getBasicOCSPResp()).getEncoded();
				final String hashOcsp = X509Util.calcularHashString(AlgoritmoHash.SHA1, resposta);

				if (mapa.containsKey(hashOcsp)) {
					// A response already present is only referenced from the VRI.
					entradaVRI.add(mapa.get(hashOcsp));
				} else {
					/* Gerando COSStream da resposta OCSP e definindo ele com valor no array do dicinário */
					final COSStream ocspStream = contexto.getDocument().getDocument().createCOSStream();
					ocspStream.setNeedToBeUpdated(true);

					final OutputStream cosOutputStream = ocspStream.createOutputStream();
					cosOutputStream.write(resposta);
					cosOutputStream.flush();
					// Map, VRI and DSS are updated together, so a later identical response reuses
					// this stream.
					mapa.put(hashOcsp, ocspStream);
					entradaVRI.add(ocspStream);
					entradaDSS.add(ocspStream);
					
					this.mapaAtualizado = true;
					cosOutputStream.close();
				}

			} catch (Exception e) {
				// Any failure aborts the whole generation under the OCSP message key.
				throw new ExcecaoPDF("excecao.signer.pdf.geracao.ocsps", e);
			}
		}

		// The DSS entry is rewritten only when at least one new stream was added.
		if (this.mapaAtualizado) {
			contexto.getDssDocumento().setItem(ConstantesDicionario.OCSPS, this.entradaDSS);
		}

		// Stored even when empty. gerarAtributoVRI checks the size.
		contexto.setOcspsVRI(entradaVRI);
	}

	@Override
	public void gerarAtributoVRI() {
		COSArray ocspsVRI = contexto.getOcspsVRI();
		// Needs gerarAtributoDSS to have run. An empty array adds no OCSP entry to the VRI.
		if (ocspsVRI != null && ocspsVRI.size() > 0) {
			contexto.getVriAssinatura().setItem(ConstantesDicionario.OCSP, ocspsVRI);
		}
	}

	private void registrarOCSP(RespostaOCSPBasica ocsp) throws ExcecaoPDF {
		try {
			final byte[] resposta = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, ocsp.getBasicOCSPResp()).getEncoded();
			final String hashOcsp = X509Util.calcularHashString(AlgoritmoHash.SHA1, resposta);

			if (mapa.containsKey(hashOcsp)) {
				entradaVRI.add(mapa.get(hashOcsp));
			} else {
				/* Gerando COSStream da resposta OCSP e definindo ele com valor no array do dicinário */
				final COSStream ocspStream = contexto.getDocument().getDocument().createCOSStream();
				ocspStream.setNeedToBeUpdated(true);

				final OutputStream cosOutputStream = ocspStream.createOutputStream();
				cosOutputStream.write(resposta);
				cosOutputStream.flush();
				mapa.put(hashOcsp, ocspStream);
				entradaVRI.add(ocspStream);
				entradaDSS.add(ocspStream);
				
				this.mapaAtualizado = true;
				cosOutputStream.close();
			}

		} catch (Exception e) {
			throw new ExcecaoPDF("excecao.signer.pdf.geracao.ocsps", e);
		}
	}

}
