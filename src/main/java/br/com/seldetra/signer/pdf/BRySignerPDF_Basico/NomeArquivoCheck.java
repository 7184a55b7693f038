/*
 * Copies the file name from the MimeAttachmentPart returned by getContentHints onto the status;
 * when that part is null, the status name is left untouched.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

public final class NomeArquivoCheck extends BaseVerification {

    public NomeArquivoCheck(StatusAssinaturaAbstract status, ContainerCMS context, AssinaturaCMS data,
            PoliticaAssinatura politica) {
        super(status, context, data, politica);
    }

    @Override
    public final void verificar() {
        MimeAttachmentPart anexo;
        if ((anexo = this.dados.getContentHints()) != null) {
            this.status.setNomeArquivo(anexo.fileName);
        }
    }

}
