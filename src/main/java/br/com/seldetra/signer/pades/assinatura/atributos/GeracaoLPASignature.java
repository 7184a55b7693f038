/*
 * Embeds the signature bytes from the generation context, the signature over the LPA, into a PAdES
 * signature's DSS and VRI dictionaries. gerarAtributoDSS keys these bytes by their SHA-1 digest in
 * the shared map, so repeated bytes reuse one COSStream. It then stores the VRI array in the
 * context. gerarAtributoVRI copies that stored array into the signature's VRI under the context
 * identifier, so it must follow gerarAtributoDSS.
 */
package br.com.seldetra.signer.pades.assinatura.atributos;

import br.com.seldetra.signer.pdf.assinatura.atributos.ContextoGeracao;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.OutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSStream;

/**
 * Classe responsável por gerenciar a inclusão da assinatura da LPA em assinaturas no padrão PAdES.
 *
 */
public class GeracaoLPASignature extends GeracaoAtributo {
	/**
	 * Construtor padrão.
	 *
	 * @param contexto Contexto que possui as informações realacionadas ao processo de geração de atributos específicos.
	 */
	public GeracaoLPASignature(ContextoGeracao contexto) {
		super(contexto);
	}

	@Override
	public void gerarAtributoDSS() throws ExcecaoPDF {
		super.gerarAtributoDSS();

		// Only a complete generation adds the stream; the VRI array is stored in the context
		// either way.
		if (contexto.isGeracaoCompleta()) {
			try {
				// Reads the context's signature bytes, not the LPA itself, despite the variable
				// name.
				byte[] lpa = contexto.getAssinatura();
				String chave = X509Util.calcularHashString(AlgoritmoHash.SHA1, lpa);

				if (mapa.containsKey(chave)) {
					entradaVRI.add(mapa.get(chave));
				} else {
					COSStream stream = contexto.getDocument().getDocument().createCOSStream();
					// Marked for update so the new stream is written when the document is saved.
					stream.setNeedToBeUpdated(true);
					OutputStream ostream = stream.createOutputStream();
					ostream.write(lpa);
					ostream.flush();

					mapa.put(chave, stream);

					entradaVRI.add(stream);
					entradaDSS.add(stream);
					mapaAtualizado = true;

					// The output stream is closed only after the map and both arrays are updated.
					ostream.close();
				}
			} catch (Exception e) {
				throw new ExcecaoPDF("excecao.signer.pades.geracao.lpaSignature.gerar", e);
			}
		}

		// The DSS entry is replaced only if a new stream entered the map during this step.
		if (mapaAtualizado)
			contexto.getDssDocumento().setItem(contexto.getIdentificador(), entradaDSS);

		contexto.setAssinaturaLPAVRI(entradaVRI);
	}

	@Override
	public void gerarAtributoVRI() {
		COSArray vriLpaSignature = contexto.getAssinaturaLPAVRI();
		
		// Nothing is set when no array was stored or it is empty.
		if (vriLpaSignature != null && vriLpaSignature.size() > 0)
			contexto.getVriAssinatura().setItem(contexto.getIdentificador(), vriLpaSignature);
	}

	/**
	 * Repeats the lookup-or-create step of gerarAtributoDSS, without the completeness check or
	 * storing the arrays in the context.
	 */
	private void indexarEntradasDSS() throws ExcecaoPDF {
		try {
			byte[] lpa = contexto.getAssinatura();
			String chave = X509Util.calcularHashString(AlgoritmoHash.SHA1, lpa);

			if (mapa.containsKey(chave)) {
				entradaVRI.add(mapa.get(chave));
			} else {
				COSStream stream = contexto.getDocument().getDocument().createCOSStream();
				stream.setNeedToBeUpdated(true);
				OutputStream ostream = stream.createOutputStream();
				ostream.write(lpa);
				ostream.flush();

				mapa.put(chave, stream);

				entradaVRI.add(stream);
				entradaDSS.add(stream);
				mapaAtualizado = true;

				ostream.close();
			}
		} catch (Exception e) {
			throw new ExcecaoPDF("excecao.signer.pades.geracao.lpaSignature.gerar", e);
		}
	}
}
