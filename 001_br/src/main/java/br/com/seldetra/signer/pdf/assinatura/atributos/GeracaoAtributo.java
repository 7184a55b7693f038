package br.com.seldetra.signer.pdf.assinatura.atributos;

import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSStream;

/**
 * Classe geral usada para gerar atributos de revogação.
 */
public abstract class GeracaoAtributo {

	// Contexto de geração
	public ContextoGeracao contexto;

	/**
	 * Maps the SHA-1 hash of a stream's decoded bytes to that stream. A value already in the DSS is
	 * then reused instead of written again.
	 */
	public Map<String, COSStream> mapa = new HashMap<String, COSStream>();
	public COSArray entradaDSS;
	public COSArray entradaVRI;
	public boolean mapaAtualizado;

	public GeracaoAtributo(final ContextoGeracao contexto) {
		this.contexto = contexto;
		// A new VRI array per generator, marked for update so the save writes it.
		this.entradaVRI = new COSArray();
		this.entradaVRI.setNeedToBeUpdated(true);
	}

	public void gerarAtributoDSS() throws ExcecaoPDF {
		// Rebuilt on every call, so hashes loaded for an earlier identifier do not carry over.
		this.mapa = new HashMap<String, COSStream>();
		String identificador = this.contexto.getIdentificador();
		COSDictionary dicionario = this.contexto.getDssDocumento();
		// The DSS entry may be an inline array, an indirect object or absent. When it is absent,
		// an empty array is used.
		COSBase item = dicionario.getItem(identificador);

		if (item instanceof COSArray) {
			this.entradaDSS = (COSArray) this.contexto.getDssDocumento().getItem(identificador);
			carregarMapa();
		} else if (item instanceof COSObject) {
			this.entradaDSS = (COSArray) ((COSObject) item).getObject();

			carregarMapa();
		} else {
			this.entradaDSS = new COSArray();
		}
	}

	public abstract void gerarAtributoVRI();

	/* Indexa as streams já presentes no DSS pelo hash SHA-1 do conteúdo */
	private void carregarMapa() {
		for (int index = 0; index < this.entradaDSS.size(); index++) {
			COSStream certStream = (COSStream) this.entradaDSS.getObject(index);

			try (InputStream inputStream = certStream.createInputStream()) {
				// Decoded bytes are hashed. These match the unfiltered bytes the subclasses
				// write.
				byte[] bytes = IOUtils.toByteArray(inputStream);

				String hash = X509Util.calcularHashString(AlgoritmoHash.SHA1, bytes);

				this.mapa.put(hash, certStream);
			} catch (Exception e) {

			}

		}
	}

}
