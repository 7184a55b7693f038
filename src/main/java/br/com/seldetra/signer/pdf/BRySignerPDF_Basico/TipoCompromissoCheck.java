/*
 * For CAdES signatures, maps the commitment type OID from the signature data to a
 * TipoCompromissoEnum and stores it on the advanced status.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.TipoCompromissoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

public final class TipoCompromissoCheck extends BaseVerification {

    public TipoCompromissoCheck(StatusAssinaturaAbstract status, ContainerCMS context, AssinaturaCMS data,
            PoliticaAssinatura politica) {
        super(status, context, data, politica);
    }

    @Override
    public final void verificar() {
        try {
            // The catch also absorbs a null commitment type and a status that is not
            // StatusAssinaturaAvancado. This check therefore never adds a message and never throws
            // to the caller.
            if (this.status.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES) {
                ((StatusAssinaturaAvancado)this.status).setTipoCompromisso(
                        TipoCompromissoEnum.getTipoCompromisso(this.dados.getCommitmentType().getOid()));
            }
        } catch (Exception e) {
            // A missing or unknown commitment type leaves the status unchanged
        }
    }

}
