/*
 * Copies the XAdES SigningTime value onto the status as the signing instant. If the attribute is
 * missing, it adds an INVALIDO status only when the policy marks SigningTime as mandatory.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

import java.util.Calendar;

public final class SigningTimeValidator extends BaseVerifier {

    public SigningTimeValidator(final StatusAssinaturaAbstract status, final SignatureDocument dados, final XAdESSignature xades, final PoliticaAssinatura politica) {
        super(status, dados, xades, politica);
    }

    @Override
    public final void executarVerificacao() {
        final Calendar data = dados.getSigningTime();
        if (data != null) {
            statusAssinatura.setDataInstanteAssinatura(data.getTime());
            // A present time ends the check, so the policy is consulted only when the attribute is
            // missing.
            return;
        }

        if (politica.isAtributoObrigatorio(SignatureQNames.SIGNING_TIME.getLocalPart())) {
        	adicionarStatus("erro.assinatura.atributo.obrigatorio.ausente.signingTime", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
        }
    }
}
