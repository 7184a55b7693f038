/*
 * Stores the signature bytes of the generation context in the PDF as a stream. The stream is
 * referenced from both the document's DSS dictionary and the signature's VRI entry, under the
 * context's identifier. gerarAtributoDSS must run before gerarAtributoVRI, because it leaves in
 * the context the VRI array that gerarAtributoVRI later reads.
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

public class LpaSignatureAttributeGenerator extends GeracaoAtributo {
	public LpaSignatureAttributeGenerator(ContextoGeracao contexto) {
		super(contexto);
	}

	@Override
	public void gerarAtributoDSS() throws ExcecaoPDF {
		super.gerarAtributoDSS();
		if (this.contexto.isGeracaoCompleta())
			try {
				byte[] assinatura = this.contexto.getAssinatura();
				// The SHA-1 hash string of the bytes keys the map, so an identical signature
				// reuses its stream instead of creating another, and only a new stream is added to
				// the DSS array.
				String chave = X509Util.calcularHashString(AlgoritmoHash.SHA1, assinatura);
				if (this.mapa.containsKey(chave)) {
					this.entradaVRI.add(this.mapa.get(chave));
				} else {
					COSStream stream = this.contexto.getDocument().getDocument().createCOSStream();
					stream.setNeedToBeUpdated(true);
					OutputStream out = stream.createOutputStream();
					out.write(assinatura);
					out.flush();
					this.mapa.put(chave, stream);
					this.entradaVRI.add(stream);
					this.entradaDSS.add(stream);
					this.mapaAtualizado = true;
					out.close();
				}
			} catch (Exception e) {
				throw new ExcecaoPDF("excecao.signer.pades.geracao.lpaSignature.gerar", e);
			}
		// The DSS item is replaced only when the update flag is set; the VRI array is handed to
		// the context even when nothing was added.
		if (this.mapaAtualizado)
			this.contexto.getDssDocumento().setItem(this.contexto.getIdentificador(), this.entradaDSS);
		this.contexto.setAssinaturaLPAVRI(this.entradaVRI);
	}

	@Override
	public void gerarAtributoVRI() {
		COSArray array;
		if ((array = this.contexto.getAssinaturaLPAVRI()) != null && array.size() > 0)
			this.contexto.getVriAssinatura().setItem(this.contexto.getIdentificador(), array);
	}

	/**
	 * Repeats the deduplicating stream step of gerarAtributoDSS without the completeness check and
	 * without writing to the DSS dictionary or the context.
	 */
	private void carregarMapa() throws ExcecaoPDF {
		try {
			byte[] assinatura = this.contexto.getAssinatura();
			String chave = X509Util.calcularHashString(AlgoritmoHash.SHA1, assinatura);
			if (this.mapa.containsKey(chave)) {
				this.entradaVRI.add(this.mapa.get(chave));
			} else {
				COSStream stream = this.contexto.getDocument().getDocument().createCOSStream();
				stream.setNeedToBeUpdated(true);
				OutputStream out = stream.createOutputStream();
				out.write(assinatura);
				out.flush();
				this.mapa.put(chave, stream);
				this.entradaVRI.add(stream);
				this.entradaDSS.add(stream);
				this.mapaAtualizado = true;
				out.close();
			}
		} catch (Exception e) {
			throw new ExcecaoPDF("excecao.signer.pades.geracao.lpaSignature.gerar", e);
		}
	}
}
