package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe responsável por verificar o atributo ContentType de uma assinatura.
 *
 */
public final class ContentTypeValidator extends AbstractAttributeVerifier {

    /**
     * Cria o verificador do atributo.
     * @param status status parcial da assinatura a ser verificada.
     * @param builder builder da assinatura a ser verificada.
     * @param info informação do assinante a ser verificado.
     * @param politica política da assinatura a ser verificada.
     */
    public ContentTypeValidator(StatusAssinaturaAbstract status, CmsSignatureBuilder builder,
            SignerInfoWrapper info, PoliticaAssinatura politica) {

        super(status, builder, info,politica);
    }

    @Override
    public final void execute() throws Exception {

        try {
            DERObjectIdentifier oid = this.signerData.getContentType();
            // Whether the SignerInfo has signed attributes decides if contentType is mandatory.
            boolean constaAtributosAssinados = this.signerData.signerInformation.getSignedAttributes() != null;

            // Em contra-assinaturas o atributo content type não deve estar presente;
            // nas demais assinaturas com atributos assinados ele é obrigatório.
            if (oid != null) {
                if (constaAtributosAssinados && this.signerData.counterSignature){
                    // A contentType inside a counter-signature only lowers the result to a
                    // warning. Its OID value is not checked in that case.
                    addStatus("alerta.assinatura.atributo.nao.permitido.presente.contra.contentType",
                            this.status, null, StatusVerificacaoEnum.VALIDO_COM_ALERTA);
                    return;
                }else if (!oid.equals(PKCSObjectIdentifiers.data)) {
                    // Outside that case only id-data is accepted. Any other content type makes the
                    // signature invalid.
                    addStatus("erro.assinatura.atributo.obrigatorio.presente.contentType.invalido",
                            this.status, null, StatusVerificacaoEnum.INVALIDO);
                    return;
                }
            } else{
                // Absence is an error only when signed attributes exist and this is not a
                // counter-signatureData. Without signed attributes nothing is reported.
                if (constaAtributosAssinados && !this.signerData.counterSignature){
                    addStatus("erro.assinatura.atributo.obrigatorio.ausente.contentType",
                            this.status, null, StatusVerificacaoEnum.INVALIDO);
                    return;
                }
            }
        }
        catch (Exception e) {
            // The invalid status is recorded before rethrowing, so the caller gets both the
            // message and the exception.
            addStatus("erro.assinatura.invalida.atributos.assinados",
                    this.status, null, StatusVerificacaoEnum.INVALIDO);
            throw e;
        }
    }
}
