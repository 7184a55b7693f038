/*
 * Embeds the policy artifact bytes from the generation context as a PDF stream, listed in the
 * document's DSS dictionary and in the signature's VRI dictionary under the context identifier.
 * The DSS step records the VRI array in the context through setPaVRI, and gerarAtributoVRI reads
 * it back, so the DSS step has to come first.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.signer.pdf.assinatura.atributos.ContextoGeracao;
import br.com.seldetra.signer.pdf.assinatura.atributos.GeracaoAtributo;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.OutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSStream;

public class PolicyArtifactAttributeGenerator extends GeracaoAtributo {
	public PolicyArtifactAttributeGenerator(ContextoGeracao contexto) {
		super(contexto);
	}

	@Override
	public void gerarAtributoDSS() throws ExcecaoPDF {
		super.gerarAtributoDSS();
		// Without complete generation no stream is written, but the DSS update and the hand-off of
		// the VRI array below still run.
		if (this.contexto.isGeracaoCompleta())
			try {
				byte[] pa = this.contexto.getPa();
				// Example: the same artifact bytes seen twice give the same SHA-1 key. The second
				// time, the existing stream is only added to the VRI array and the flag stays as
				// it was.
				String chave = X509Util.calcularHashString(AlgoritmoHash.SHA1, pa);
				if (this.mapa.containsKey(chave)) {
					this.entradaVRI.add(this.mapa.get(chave));
				} else {
					COSStream stream = this.contexto.getDocument().getDocument().createCOSStream();
					stream.setNeedToBeUpdated(true);
					OutputStream out = stream.createOutputStream();
					out.write(pa);
					out.flush();
					this.mapa.put(chave, stream);
					this.entradaVRI.add(stream);
					this.entradaDSS.add(stream);
					this.mapaAtualizado = true;
					out.close();
				}
			} catch (Exception e) {
				throw new ExcecaoPDF("excecao.signer.pades.geracao.policyArtifact.gerar", e);
			}
		if (this.mapaAtualizado)
			this.contexto.getDssDocumento().setItem(this.contexto.getIdentificador(), this.entradaDSS);
		this.contexto.setPaVRI(this.entradaVRI);
	}

	@Override
	public void gerarAtributoVRI() {
		COSArray array;
		// A null or empty array leaves the VRI dictionary untouched.
		if ((array = this.contexto.getPaVRI()) != null && array.size() > 0)
			this.contexto.getVriAssinatura().setItem(this.contexto.getIdentificador(), array);
	}

	private void carregarMapa() throws ExcecaoPDF {
		try {
			byte[] pa = this.contexto.getPa();
			String chave = X509Util.calcularHashString(AlgoritmoHash.SHA1, pa);
			if (this.mapa.containsKey(chave)) {
				this.entradaVRI.add(this.mapa.get(chave));
			} else {
				COSStream stream = this.contexto.getDocument().getDocument().createCOSStream();
				stream.setNeedToBeUpdated(true);
				OutputStream out = stream.createOutputStream();
				out.write(pa);
				out.flush();
				this.mapa.put(chave, stream);
				this.entradaVRI.add(stream);
				this.entradaDSS.add(stream);
				this.mapaAtualizado = true;
				out.close();
			}
		} catch (Exception e) {
			throw new ExcecaoPDF("excecao.signer.pades.geracao.policyArtifact.gerar", e);
		}
	}
}
