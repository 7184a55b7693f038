/*
 * Adds each certificate from the context to the DSS array under identificador, reusing a stream
 * whose content hash matches. It also collects every certificate's stream into a VRI array. Unlike
 * the CRL generator, it writes back under identificador itself. Its VRI phase puts that array
 * under "Cert".
 */
package br.com.seldetra.signer.pdf.assinatura.atributos;

import br.com.seldetra.signer.pdf.excecoes.ExcecaoPDF;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.OutputStream;
import java.util.Set;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSStream;

public class GeracaoCerts extends GeracaoAtributo
{
    public GeracaoCerts(final ContextoGeracao contexto) {
        super(contexto);
    }
    
    @Override
    public void gerarAtributoDSS() throws ExcecaoPDF {
        super.gerarAtributoDSS();
        final Set<X509Certificado> certs = this.contexto.getCerts();
        for (final X509Certificado cert : certs) {
            this.adicionarCertificado(cert);
        }
        if (this.mapaAtualizado) {
            // Written back only when a new certificate stream was created.
            this.contexto.getDssDocumento().setItem(this.contexto.getIdentificador(), this.entradaDSS);
        }
        // Set even when empty; an empty array makes gerarAtributoVRI add nothing.
        this.contexto.setCertsVRI(this.entradaVRI);
    }
    
    @Override
    public void gerarAtributoVRI() {
        final COSArray certsVRI = this.contexto.getCertsVRI();
        if (certsVRI != null && certsVRI.size() > 0) {
            this.contexto.getVriAssinatura().setItem("Cert", certsVRI);
        }
    }
    
    private void adicionarCertificado(final X509Certificado cert) throws ExcecaoPDF {
        // Computed outside the try, so only stream creation and writing are wrapped in ExcecaoPDF.
        final String hash = cert.getHashCertificadoString(AlgoritmoHash.SHA1);
        if (this.mapa.containsKey(hash)) {
            // An already stored certificate is only referenced from the VRI; the DSS array does
            // not grow.
            this.entradaVRI.add(this.mapa.get(hash));
            return;
        }
        try {
            final COSStream novaEntradaDSS = this.contexto.getDocument().getDocument().createCOSStream();
            novaEntradaDSS.setNeedToBeUpdated(true);
            final OutputStream outputStream = novaEntradaDSS.createOutputStream();
            // Reuse of existing entries depends on these bytes hashing the same as
            // getHashCertificadoString.
            outputStream.write(cert.getEncoded());
            outputStream.flush();
            this.mapa.put(hash, novaEntradaDSS);
            this.entradaVRI.add(novaEntradaDSS);
            this.entradaDSS.add(novaEntradaDSS);
            this.mapaAtualizado = true;
            outputStream.close();
        } catch (Exception e) {
            throw new ExcecaoPDF("excecao.signer.pdf.geracao.certs", e);
        }
    }
}
