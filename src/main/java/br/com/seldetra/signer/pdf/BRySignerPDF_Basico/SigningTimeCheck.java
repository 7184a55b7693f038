/*
 * Checks the signingTime attribute against the policy's forbidden and mandatory attribute lists.
 * It then copies the time, which may be null, into the signature status.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

import java.util.Date;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Verifica o atributo signingTime da assinatura.
 *
 */
public final class SigningTimeCheck extends BaseVerification {

    public SigningTimeCheck(StatusAssinaturaAbstract status, ContainerCMS pkcsSignature, AssinaturaCMS pkcsSignerInfo,
                            PoliticaAssinatura politicaAssinatura) {
        super(status, pkcsSignature, pkcsSignerInfo, politicaAssinatura);
    }

    @Override
    public final void verificar() {
        Date signingTime;
        // The assignment sits in the first operand, so it always runs and the else-if tests the
        // same value. A present but forbidden time only raises an alert with VALIDO_COM_ALERTA,
        // not an invalid status.
        if ((signingTime = dados.getSigningTime()) != null 
        	&& politica.getAtributosNaoPermitidos().contains(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId())){
            adicionarMensagem("alerta.assinatura.atributo.nao.permitido.presente.signingTime", this.status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
        }else if(signingTime == null && politica.getAtributosObrigatorios().contains(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId())){
        	adicionarMensagem("erro.assinatura.atributo.obrigatorio.ausente.signingTime", this.status, null, StatusVerificacaoEnum.INVALIDO);
        }
        // Runs in every case, including after an alert or error, so a missing attribute sets a
        // null date.
        this.status.setDataInstanteAssinatura(signingTime);
    }
}
