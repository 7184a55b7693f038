package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.TipoCompromissoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

/**
 * Classe responsável por verificar o atributo CommitmentTypeIndication de uma assinatura CAdES.
 *
 */
public final class CommitmentTypeVerifier extends AbstractAttributeVerifier {

    /**
     * Cria o verificador do atributo.
     * @param status status parcial da assinatura a ser verificada.
     * @param builder builder da assinatura a ser verificada.
     * @param info informação do assinante a ser verificado.
     * @param politica política da assinatura a ser verificada.
     */
    public CommitmentTypeVerifier(StatusAssinaturaAbstract status, CmsSignatureBuilder builder,
            SignerInfoWrapper info, PoliticaAssinatura politica) {

        super(status, builder, info,politica);
    }

    @Override
    public final void execute() {

        try {
            // Only CADES statuses are cast to StatusAssinaturaAvancado. Other standards never get
            // a commitment type.
            if (this.status.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES) {
                ((StatusAssinaturaAvancado) this.status).setTipoCompromisso(
                        TipoCompromissoEnum.getTipoCompromisso(this.signerData.getCommitmentType().getOid()));
            }
        } catch (Exception e) {
            // Any failure, including the NullPointerException from a missing commitment type, is
            // swallowed. The status keeps no commitment type and no message is added.
            return;
        }
    }
}
