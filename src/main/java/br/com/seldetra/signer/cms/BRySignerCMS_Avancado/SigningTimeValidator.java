/*
 * Checks the signing-time attribute against the policy's lists of forbidden and mandatory
 * attributes, then stores the signing time on the status. A forbidden attribute that is present
 * raises an alert but leaves the signature valid. A mandatory attribute that is absent makes the
 * signature INVALIDO.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

import java.util.Date;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Validates the signing-time attribute.
 */
public final class SigningTimeValidator extends AbstractAttributeVerifier {

    public SigningTimeValidator(
        StatusAssinaturaAbstract status,
        CmsSignatureBuilder builder,
        SignerInfoWrapper signerData,
        PoliticaAssinatura politica
    ) {
        super(status, builder, signerData, politica);
    }

    @Override
    public final void execute() {
        final Date signingTime = this.signerData.getSigningTime();

        // Is the attribute present at all?
        if (
                signingTime != null &&
                this.politica.getAtributosNaoPermitidos().contains(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId())
        ) {
            this.addStatus(
                    "alerta.assinatura.atributo.nao.permitido.presente.signingTime",
                    this.status,
                    null,
                    StatusVerificacaoEnum.VALIDO_COM_ALERTA
            );
        } else if (
                signingTime == null &&
                this.politica.getAtributosObrigatorios().contains(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId())
        ) {
            // The two branches require opposite presence of the attribute, so at most one status
            // is added per call.
            this.addStatus(
                    "erro.assinatura.atributo.obrigatorio.ausente.signingTime",
                    this.status,
                    null,
                    StatusVerificacaoEnum.INVALIDO
            );
        }

        // This runs on every path. An absent attribute stores null as the signing instant, and a
        // forbidden one is still recorded.
        this.status.setDataInstanteAssinatura(signingTime);
    }

}
