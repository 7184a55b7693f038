package br.com.seldetra.signer.pdf.assinatura.atributos;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.ConstantesDicionario;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.OutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSStream;

/**
 * Classe usada para gerar atributos de CRLs.
 */
public class GeracaoCRLs extends GeracaoAtributo {

	public GeracaoCRLs(final ContextoGeracao contexto) {
		super(contexto);
	}

	@Override
	public void gerarAtributoDSS() throws ExcecaoPDF {
		// Loads the DSS entry named by the context identifier and indexes its streams before any
		// new CRL is checked against them.
		super.gerarAtributoDSS();

		for (X509LCR x509lcr : contexto.getCrls()) {

			try {
				// The key is the SHA-1 of the CRL's encoding, the same hash carregarMapa takes
				// over stream bytes.
				final String hashCRL = X509Util.calcularHashString(AlgoritmoHash.SHA1, x509lcr.getX509crl().getEncoded());

				/* Testando se existe um stream já registrado para evitar duplicação de streams no documento */
				if (mapa.containsKey(hashCRL)) {
					// A CRL already in the DSS is only referenced from the VRI, not stored twice.
					entradaVRI.add(mapa.get(hashCRL));
				} else {
					/* Gerando COSStream da LCR e definindo ele com valor no array do dicinário */
					final COSStream lcrStream = contexto.getDocument().getDocument().createCOSStream();
					lcrStream.setNeedToBeUpdated(true);

					final OutputStream cosOutputStream = lcrStream.createOutputStream();
					cosOutputStream.write(x509lcr.getX509crl().getEncoded());
					cosOutputStream.flush();
					// Map, VRI and DSS are updated together, so a later CRL with the same encoding
					// reuses this stream.
					mapa.put(hashCRL, lcrStream);
					entradaVRI.add(lcrStream);
					entradaDSS.add(lcrStream);
					
					this.mapaAtualizado = true;
					cosOutputStream.close();
				}
				
			} catch (Exception e) {
				// Any failure aborts the whole generation under the CRL message key.
				throw new ExcecaoPDF("excecao.signer.pdf.geracao.crls", e);
			}
		}

		// The DSS entry is rewritten only when a new stream was added. Reused streams leave it as
		// it was.
		if (this.mapaAtualizado) {
			contexto.getDssDocumento().setItem(ConstantesDicionario.CRLS, this.entradaDSS);
		}

		// Stored even when empty. gerarAtributoVRI checks the size.
		contexto.setCrlsVRI(entradaVRI);
	}

	@Override
	public void gerarAtributoVRI() {
		// Reads what gerarAtributoDSS stored, so that method must run first.
		COSArray crlsVRI = contexto.getCrlsVRI();
		// An empty or unset array leaves the VRI without a CRL entry.
		if (crlsVRI != null && crlsVRI.size() > 0) {
			contexto.getVriAssinatura().setItem(ConstantesDicionario.CRL, crlsVRI);
		}
	}

	private void registrarCRL(X509LCR lcr) throws ExcecaoPDF {
		try {
			final String hashCRL = X509Util.calcularHashString(AlgoritmoHash.SHA1, lcr.getX509crl().getEncoded());

			/* Testando se existe um stream já registrado para evitar duplicação de streams no documento */
			if (mapa.containsKey(hashCRL)) {
				entradaVRI.add(mapa.get(hashCRL));
			} else {
				/* Gerando COSStream da LCR e definindo ele com valor no array do dicinário */
				final COSStream lcrStream = contexto.getDocument().getDocument().createCOSStream();
				lcrStream.setNeedToBeUpdated(true);

				final OutputStream cosOutputStream = lcrStream.createOutputStream();
				cosOutputStream.write(lcr.getX509crl().getEncoded());
				cosOutputStream.flush();
				mapa.put(hashCRL, lcrStream);
				entradaVRI.add(lcrStream);
				entradaDSS.add(lcrStream);
				
				this.mapaAtualizado = true;
				cosOutputStream.close();
			}
			
		} catch (Exception e) {
			throw new ExcecaoPDF("excecao.signer.pdf.geracao.crls", e);
		}
	}
}
