package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.x509.util.X509Util;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Classe responsável por verificar o timestamp do atributo escTimeStamp de uma assinatura CAdES.
 *
 */
public final class EscTimeStampVerifier extends TimestampVerifier {

    /**
     * Cria o verificador do atributo.
     * @param status status parcial da assinatura a ser verificada.
     * @param builder builder da assinatura a ser verificada.
     * @param info informação do assinante a ser verificado.
     * @param politica política da assinatura a ser verificada.
     * @param loader loader auxiliar para adição extra de cadeia e lcrs.
     * @param contexto contexto da assinatura a ser verificada, necessário para passagem aos timestamps e atributos assinados internos.
     */
    public EscTimeStampVerifier(StatusAssinaturaAbstract status, CmsSignatureBuilder builder,
            SignerInfoWrapper info, PoliticaAssinatura politica, GerenciadorDeCadeiaELCR loader,ContextoVerificacao contexto) {

        super(status, builder, info,politica,loader, contexto);
    }

    @Override
    protected final String getAttributeOid() {
        // This OID and the one in getTimestamps must name the same attribute, or tokens would be
        // checked against the wrong data.
        return PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId();
    }

    @Override
    protected final List<Object> getAttributes() {
        return this.signerData.getTimeStamps(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp);
    }

    @Override
    protected final byte[] calculateHash(StatusCarimbo carimbo) {

        byte[] hash = null;
        // A status without a token yields a null hash and adds no message.
        if(carimbo.getCarimbo() == null) {
            return hash;
        }

        // Realiza a leitura dos dados do carimbo de tempo
        byte[] conteudo = getTimestampedData();
        // Null here means the covered data could not be assembled. The failure is reported on the
        // timestamp status, not on the signatureData.
        if (conteudo == null){
            addStatus("erro.carimbo.assinatura.atributos",
                    carimbo, null, StatusVerificacaoEnum.INVALIDO);
            return hash;
        }

        // Realiza a construção do hash correspondente
        try {
            // The hash uses the algorithm named in the token's TSTInfo, not the signature's digest
            // algorithm.
            hash = X509Util.calcularHash(carimbo.getCarimbo().getTSTInfo().getAlgoritmoHash(), conteudo);
        } catch (Exception e) {
            // On failure the method returns null after recording the message.
            addStatus("erro.carimbo.calcular.hash.conteudo",
                    carimbo, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
        }

        return hash;
    }

    private byte[] getTimestampedData() {

        byte[] hash = null;
        try {

            // Concatena a assinatura com os atributos não assinados cobertos pelo carimbo de tempo
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // The order is fixed: signature value, then every signatureTimeStampToken, then
            // certificateRefs, then revocationRefs. Reordering changes the bytes and every
            // escTimeStamp would fail to match.
            stream.write(this.signerData.signerInformation.getSignature());

            // With no unsigned attributes the table is null and the catch below returns null.
            AttributeTable attrTable = this.signerData.signerInformation.getUnsignedAttributes();
            // All signature timestamp tokens are included, in table order. Each one contributes
            // its type encoding followed by its values encoding.
            ASN1EncodableVector carimbos = attrTable.getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            for (int i = 0; i < carimbos.size(); i++) {
                Attribute attribute = (Attribute) carimbos.get(i);
                stream.write(attribute.getAttrType().getEncoded());
                stream.write(attribute.getAttrValues().getEncoded());
            }

            // The refs attributes are optional and only one instance of each is read. An absent
            // one adds nothing.
            Attribute certificateRefs = attrTable.get(PKCSObjectIdentifiers.id_aa_ets_certificateRefs);
            if (certificateRefs != null) {
                stream.write(certificateRefs.getAttrType().getEncoded());
                stream.write(certificateRefs.getAttrValues().getEncoded());
            }

            Attribute revocationRefs = attrTable.get(PKCSObjectIdentifiers.id_aa_ets_revocationRefs);
            if (revocationRefs != null) {
                stream.write(revocationRefs.getAttrType().getEncoded());
                stream.write(revocationRefs.getAttrValues().getEncoded());
            }

            hash = stream.toByteArray();
        } catch (Exception e) {
            // Any write or encoding failure turns into null, which calcularHash reports as an
            // error.
            return null;
        }
        return hash;
    }
}
