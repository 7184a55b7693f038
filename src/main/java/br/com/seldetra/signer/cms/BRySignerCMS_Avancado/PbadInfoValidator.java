/*
 * Attribute check for CAdES signatures whose policy profile is PBAD: it copies the signer
 * attribute from the signer data into the status as file information, and does nothing for any
 * other case.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

/**
 * For CAdES signatures with a PBAD profile, stores the file information in the status.
 */
public final class PbadInfoValidator extends AbstractAttributeVerifier {

    public PbadInfoValidator(
        StatusAssinaturaAbstract status,
        CmsSignatureBuilder builder,
        SignerInfoWrapper signerData,
        PoliticaAssinatura politica
    ) {
        super(status, builder, signerData, politica);
    }

    @Override
    public final void execute() {
        // The standard is tested first so that the && short-circuit lets the cast to
        // StatusAssinaturaAvancado run only for CAdES.
        if (
                (this.status.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES) &&
                ((StatusAssinaturaAvancado) this.status)
                    .getStatusPoliticaAssinatura()
                    .getPerfil()
                    .isPBAD()
        ) {
            ((StatusAssinaturaAvancado) this.status).setInformacaoArquivo(this.signerData.getSignerAttribute());
        }
    }

}
