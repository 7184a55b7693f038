/*
 * Embeds the LPA bytes from the generation context into a PAdES signature's DSS and VRI
 * dictionaries. gerarAtributoDSS hashes the LPA with SHA-1 and looks the digest up in the shared
 * map, so identical bytes become a single stream. On a miss it creates a COSStream, then stores
 * the VRI array in the context. gerarAtributoVRI reads that array back, so it depends on
 * gerarAtributoDSS having run first.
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
 * Classe responsável por gerenciar a inclusão do LPA em assinaturas no padrão PAdES.
 *
 */
public class GeracaoLPA extends GeracaoAtributo {
	/**
	 * Construtor padrão.
	 *
	 * @param contexto Contexto que possui as informações realacionadas ao processo de geração de atributos específicos.
	 */
	public GeracaoLPA(ContextoGeracao contexto) {
		super(contexto);
	}

	@Override
	public void gerarAtributoDSS() throws ExcecaoPDF {
		super.gerarAtributoDSS();

		// Only a complete generation embeds the LPA; otherwise nothing is added, but the VRI array
		// is still stored in the context below.
		if (contexto.isGeracaoCompleta()) {
			try {
				byte[] lpa = contexto.getLpa();
				// The digest string is the map key, so two signatures carrying the same LPA reuse
				// one stream instead of writing it twice.
				String chave = X509Util.calcularHashString(AlgoritmoHash.SHA1, lpa);

				if (mapa.containsKey(chave)) {
					entradaVRI.add(mapa.get(chave));
				} else {
					COSStream stream = contexto.getDocument().getDocument().createCOSStream();
					// Marked for update so that saving the document writes the newly created
					// stream.
					stream.setNeedToBeUpdated(true);
					OutputStream ostream = stream.createOutputStream();
					try {
						ostream.write(lpa);
						ostream.flush();
					} finally {
						ostream.close();
					}

					mapa.put(chave, stream);

					entradaVRI.add(stream);
					entradaDSS.add(stream);
					mapaAtualizado = true;
				}
			} catch (Exception e) {
				throw new ExcecaoPDF("excecao.signer.pades.geracao.lpaArtifact.gerar", e);
			}
		}

		// DSS is rewritten only when a stream was created; a map hit alone changes just the VRI
		// array.
		if (mapaAtualizado)
			contexto.getDssDocumento().setItem(contexto.getIdentificador(), entradaDSS);

		contexto.setLpaVRI(entradaVRI);
	}

	@Override
	public void gerarAtributoVRI() {
		COSArray vriLpaArtifacts = contexto.getLpaVRI();
		// An absent or empty array leaves the signature's VRI entry untouched.
		if (vriLpaArtifacts != null && vriLpaArtifacts.size() > 0)
			contexto.getVriAssinatura().setItem(contexto.getIdentificador(), vriLpaArtifacts);
	}

	/**
	 * Same lookup-or-create step as gerarAtributoDSS, without the completeness check or the
	 * context updates.
	 */
	private void indexarEntradasDSS() throws ExcecaoPDF {
		try {
			byte[] lpa = contexto.getLpa();
			String chave = X509Util.calcularHashString(AlgoritmoHash.SHA1, lpa);

			if (mapa.containsKey(chave)) {
				entradaVRI.add(mapa.get(chave));
			} else {
				COSStream stream = contexto.getDocument().getDocument().createCOSStream();
				stream.setNeedToBeUpdated(true);
				OutputStream ostream = stream.createOutputStream();
				try {
					ostream.write(lpa);
					ostream.flush();
				} finally {
					ostream.close();
				}

				mapa.put(chave, stream);

				entradaVRI.add(stream);
				entradaDSS.add(stream);
				mapaAtualizado = true;
			}
		} catch (Exception e) {
			throw new ExcecaoPDF("excecao.signer.pades.geracao.lpaArtifact.gerar", e);
		}
	}
}
