/*
 * Adds each CRL from the context to the DSS CRL array, reusing a stream whose content hash
 * matches, and records every CRL's stream in a VRI array. It reads the existing array under
 * identificador but writes back under AttributeIds.DSS_CRLS. Its VRI phase then puts that array
 * under VRI_CRL.
 */
package br.com.seldetra.signer.pdf.assinatura.atributos;

import br.com.seldetra.signer.pdf.BRySignerPDF_Avancado.AttributeIds;
import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.x509.lcr.X509LCR;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.OutputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSStream;

public class GeracaoCRLs extends GeracaoAtributo
{
    public GeracaoCRLs(final ContextoGeracao contexto) {
        super(contexto);
    }
    
    @Override
    public void gerarAtributoDSS() throws ExcecaoPDF {
        super.gerarAtributoDSS();
        for (final X509LCR crl : this.contexto.getCrls()) {
            this.adicionarCRL(crl);
        }
        // The DSS entry is rewritten only when a new stream was added; if every CRL was already
        // present, it is left as found.
        if (this.mapaAtualizado) {
            this.contexto.getDssDocumento().setItem(AttributeIds.DSS_CRLS, this.entradaDSS);
        }
        // Stored even when empty; gerarAtributoVRI then adds no key.
        this.contexto.setCrlsVRI(this.entradaVRI);
    }
    
    @Override
    public void gerarAtributoVRI() {
        final COSArray crlsVRI = this.contexto.getCrlsVRI();
        if (crlsVRI != null && crlsVRI.size() > 0) {
            this.contexto.getVriAssinatura().setItem(AttributeIds.VRI_CRL, crlsVRI);
        }
    }
    
    private void adicionarCRL(final X509LCR crl) throws ExcecaoPDF {
        try {
            // Hashes the DER encoding, which matches an indexed entry only if that stream decodes
            // to the same bytes.
            final String hash = X509Util.calcularHashString(AlgoritmoHash.SHA1, crl.getX509crl().getEncoded());
            if (this.mapa.containsKey(hash)) {
                // A duplicate CRL is referenced again from the VRI without growing the DSS array.
                this.entradaVRI.add(this.mapa.get(hash));
                return;
            }
            final COSStream novaEntradaDSS = this.contexto.getDocument().getDocument().createCOSStream();
            novaEntradaDSS.setNeedToBeUpdated(true);
            final OutputStream outputStream = novaEntradaDSS.createOutputStream();
            outputStream.write(crl.getX509crl().getEncoded());
            outputStream.flush();
            this.mapa.put(hash, novaEntradaDSS);
            this.entradaVRI.add(novaEntradaDSS);
            this.entradaDSS.add(novaEntradaDSS);
            this.mapaAtualizado = true;
            // Closed only after the lists are updated; an earlier failure skips the close and
            // surfaces as the ExcecaoPDF below.
            outputStream.close();
        } catch (Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.geracao.crls", e);
        }
    }
}
