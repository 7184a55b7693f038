/*
 * Common DSS phase for the generators: it loads the array currently stored under the context's
 * identificador and indexes its streams. A subclass then appends its own streams to entradaDSS and
 * entradaVRI, sets mapaAtualizado when it adds one, and writes the array back. Its
 * gerarAtributoVRI later copies the VRI array into the signature's VRI dictionary.
 */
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
 * Base for the DSS/VRI generators. mapa indexes the streams already in a DSS array by the SHA-1 of
 * their decoded content, so an equal value is reused instead of being written twice.
 */
public abstract class GeracaoAtributo
{
    protected ContextoGeracao contexto;
    protected Map<String, COSStream> mapa;
    protected COSArray entradaDSS;
    protected COSArray entradaVRI;
    /**
     * Set only by subclasses and not cleared by gerarAtributoDSS.
     */
    protected boolean mapaAtualizado;
    
    public GeracaoAtributo(final ContextoGeracao contexto) {
        this.mapa = new HashMap<String, COSStream>();
        this.contexto = contexto;
        this.entradaVRI = new COSArray();
        // Flags the array for PDFBox incremental saving.
        this.entradaVRI.setNeedToBeUpdated(true);
    }
    
    public void gerarAtributoDSS() throws ExcecaoPDF {
        // The map is rebuilt on each call, but entradaVRI is not, so repeated calls keep adding to
        // the same VRI array.
        this.mapa = new HashMap<String, COSStream>();
        final String identificador = this.contexto.getIdentificador();
        final COSDictionary dssDocumento = this.contexto.getDssDocumento();
        // The entry may be a direct array or an indirect reference; anything else, including
        // absence, starts an empty array with nothing indexed.
        final COSBase item = dssDocumento.getItem(identificador);
        if (item instanceof COSArray) {
            this.entradaDSS = (COSArray)dssDocumento.getItem(identificador);
            this.indexarEntradasDSS();
        }
        else if (item instanceof COSObject) {
            this.entradaDSS = (COSArray)((COSObject)item).getObject();
            this.indexarEntradasDSS();
        }
        else {
            this.entradaDSS = new COSArray();
        }
    }
    
    public abstract void gerarAtributoVRI();
    
    private void indexarEntradasDSS() {
        for (int i = 0; i < this.entradaDSS.size(); ++i) {
            // Each entry is assumed to be a stream; any entry that fails is skipped, so it never
            // matches and its value may be added again.
            final COSStream entrada = (COSStream)this.entradaDSS.getObject(i);
            try (final InputStream conteudo = entrada.createInputStream()) {
                // Hashes the decoded stream content as a SHA-1 string, the same form the
                // subclasses compute for new values.
                this.mapa.put(X509Util.calcularHashString(AlgoritmoHash.SHA1, IOUtils.toByteArray(conteudo)), entrada);
            } catch (Exception ex) {}
        }
    }
}
