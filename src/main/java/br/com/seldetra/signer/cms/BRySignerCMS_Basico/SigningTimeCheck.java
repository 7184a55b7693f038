/*
 * Checks one signer's signing-time attribute against the policy's lists of forbidden and mandatory
 * attributes. It then records the signing time, which may be null, on the status.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

import java.util.Date;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class SigningTimeCheck extends AbstractVerifier {

    public SigningTimeCheck(StatusAssinaturaAbstract status, CmsSignatureBuilder signatureData,
                            SignerInfoWrapper context, PoliticaAssinatura politica) {
        super(status, signatureData, context, politica);
    }

    @Override
    public final void verificar() {
        Date signingTime = context.getSigningTime();

        // Presença de atributo não permitido ou ausencia de atributo
        // mandatorio.
        if (signingTime != null && politica.getAtributosNaoPermitidos().contains(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId())) {
            // A forbidden attribute that is present only downgrades the status to an alert. A
            // mandatory attribute that is absent makes the signature INVALIDO.
            addMensagem("alerta.assinatura.atributo.nao.permitido.presente.signingTime", status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
        } else if (signingTime == null && politica.getAtributosObrigatorios().contains(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId())) {
            addMensagem("erro.assinatura.atributo.obrigatorio.ausente.signingTime", status, null, StatusVerificacaoEnum.INVALIDO);
        }

        // The time is stored even when null or flagged. verifyChain in VerificadorCMSBasico reads
        // it back as the declared date for chain checking.
        status.setDataInstanteAssinatura(signingTime);
    }

}
