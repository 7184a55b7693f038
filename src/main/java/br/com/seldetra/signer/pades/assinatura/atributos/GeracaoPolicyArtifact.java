/*
 * Embeds the policy artifact bytes from the generation context into a PAdES signature's DSS and
 * VRI dictionaries. gerarAtributoDSS looks the artifact up by its SHA-1 digest in the shared map,
 * so documents with several signatures under one policy keep a single COSStream. It then stores
 * the VRI array in the context with setPaVRI. gerarAtributoVRI later places that array in the
 * signature's VRI dictionary, so the call order matters.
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
 * Classe responsável por gerenciar a inclusão do Policy Artifact em assinaturas no padrão PAdES.
 *
 */
public class GeracaoPolicyArtifact extends GeracaoAtributo {

	/**
	 * Construtor padrão.
	 *
	 * @param contexto Contexto que possui as informações realacionadas ao processo de geração de atributos específicos.
	 */
	public GeracaoPolicyArtifact(ContextoGeracao contexto) {
		super(contexto);
	}

	@Override
	public void gerarAtributoDSS() throws ExcecaoPDF {
		super.gerarAtributoDSS();

		// When generation is not complete the artifact is skipped, but the current VRI array is
		// still recorded in the context.
		if (contexto.isGeracaoCompleta()) {
			try {
				byte[] policyArtifact = contexto.getPa();
				// The digest string keys the map: for example, two signatures with the same policy
				// artifact bytes hash alike and the second just reuses the first stream.
				String chave = X509Util.calcularHashString(AlgoritmoHash.SHA1, policyArtifact);

				if (mapa.containsKey(chave)) {
					entradaVRI.add(mapa.get(chave));
				} else {
					COSStream stream = contexto.getDocument().getDocument().createCOSStream();
					// Flags the stream for update so saving the document writes it.
					stream.setNeedToBeUpdated(true);
					OutputStream ostream = stream.createOutputStream();
					ostream.write(policyArtifact);
					ostream.flush();

					mapa.put(chave, stream);

					entradaVRI.add(stream);
					entradaDSS.add(stream);
					mapaAtualizado = true;

					ostream.close();
				}
			} catch (Exception e) {
				throw new ExcecaoPDF("excecao.signer.pades.geracao.policyArtifact.gerar", e);
			}
		}

		// A map hit does not touch DSS; only a newly created stream causes the identifier's DSS
		// entry to be rewritten.
		if (mapaAtualizado)
			contexto.getDssDocumento().setItem(contexto.getIdentificador(), entradaDSS);

		contexto.setPaVRI(entradaVRI);
	}

	@Override
	public void gerarAtributoVRI() {
		COSArray policyArtifactVRI = contexto.getPaVRI();
		
		// An absent or empty array leaves the signature's VRI as it is.
		if (policyArtifactVRI != null && policyArtifactVRI.size() > 0)
			contexto.getVriAssinatura().setItem(contexto.getIdentificador(), policyArtifactVRI);
	}

	/**
	 * Same lookup-or-create logic as gerarAtributoDSS, without the completeness check or the
	 * context updates.
	 */
	private void indexarEntradasDSS() throws ExcecaoPDF {
		try {
			byte[] policyArtifact = contexto.getPa();
			String chave = X509Util.calcularHashString(AlgoritmoHash.SHA1, policyArtifact);

			if (mapa.containsKey(chave)) {
				entradaVRI.add(mapa.get(chave));
			} else {
				COSStream stream = contexto.getDocument().getDocument().createCOSStream();
				stream.setNeedToBeUpdated(true);
				OutputStream ostream = stream.createOutputStream();
				ostream.write(policyArtifact);
				ostream.flush();

				mapa.put(chave, stream);

				entradaVRI.add(stream);
				entradaDSS.add(stream);
				mapaAtualizado = true;

				ostream.close();
			}
		} catch (Exception e) {
			throw new ExcecaoPDF("excecao.signer.pades.geracao.policyArtifact.gerar", e);
		}
	}
}
