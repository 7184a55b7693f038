/*
 * For plain CMS signatures, stores the signer name from the signature data as the file name on the
 * status. Signatures of any other standard are left alone.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaSimples;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

public final class NomeArquivoCms extends BaseVerification {

    public NomeArquivoCms(StatusAssinaturaAbstract status, ContainerCMS context, AssinaturaCMS data,
            PoliticaAssinatura politica) {
        super(status, context, data, politica);
    }

    @Override
    public final void verificar() {
        // The standard check guards the cast, which relies on CMS statuses being
        // StatusAssinaturaSimples instances.
        if (this.status.getPadraoAssinatura() == PadraoAssinaturaEnum.CMS) {
            ((StatusAssinaturaSimples)this.status).setNomeArquivo(this.dados.getSignerName());
        }
    }

}
