/*
 * Checks a CMS signer's content-type attribute, recording an alert or error on the status
 * inherited from BaseVerification. The outcome depends on whether signed attributes are present
 * and whether the signer is a countersignature.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class ContentTypeCheck extends BaseVerification {

    public ContentTypeCheck(StatusAssinaturaAbstract status, ContainerCMS context, AssinaturaCMS data,
            PoliticaAssinatura politica) {
        super(status, context, data, politica);
    }

    @Override
    public final void verificar() throws Exception {
        try {
            DERObjectIdentifier identifier = this.dados.getContentType();
            // Signed attributes being present is what makes a content type mandatory for a signer
            // that is not a countersignature.
            boolean temAtributosAssinados = this.dados.signerInformation.getSignedAttributes() != null;
            if (identifier != null) {
                // A countersignature that has both signed attributes and a content type only gets
                // an alert, and its OID is not compared with id-data.
                if (temAtributosAssinados && this.dados.countersigned) {
                    adicionarMensagem("alerta.assinatura.atributo.nao.permitido.presente.contra.contentType", this.status,
                            null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
                } else if (!identifier.equals(PKCSObjectIdentifiers.data)) {
                    // Any OID other than id-data is invalid here, even when the signer has no
                    // signed attributes.
                    adicionarMensagem("erro.assinatura.atributo.obrigatorio.presente.contentType.invalido",
                            this.status, null, StatusVerificacaoEnum.INVALIDO);
                }
            } else if (temAtributosAssinados && !this.dados.countersigned) {
                // With no signed attributes, or for a countersignature, a missing content type
                // records nothing.
                adicionarMensagem("erro.assinatura.atributo.obrigatorio.ausente.contentType", this.status, null,
                        StatusVerificacaoEnum.INVALIDO);
            }
        } catch (Exception e) {
            // Any failure while reading the content type or signed attributes is recorded as
            // invalid signed attributes.
            adicionarMensagem("erro.assinatura.invalida.atributos.assinados", this.status, null,
                    StatusVerificacaoEnum.INVALIDO);
            // The error is recorded first, then rethrown so the caller also stops on it.
            throw e;
        }
    }

}
