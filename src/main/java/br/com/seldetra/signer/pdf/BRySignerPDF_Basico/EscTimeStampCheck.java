/*
 * Supplies a timestamp verifier with what it needs for ES-C time stamps: the attribute OID, the
 * stamps taken from the signature data, and the hash each stamp should cover. That hash uses the
 * stamp's own TSTInfo algorithm. It covers bytes built from the signer's signature value, every
 * signature time-stamp attribute, and the certificate and revocation reference attributes when
 * present. Failures are recorded as messages on the stamp's status, not thrown.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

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

public final class EscTimeStampCheck extends TimestampVerifier {

    public EscTimeStampCheck(StatusAssinaturaAbstract status, ContainerCMS context, AssinaturaCMS data,
            PoliticaAssinatura politica, GerenciadorDeCadeiaELCR elcr, ContextoVerificacao verificacao) {
        super(status, context, data, politica, elcr, verificacao);
    }

    @Override
    protected final String getOidCarimbo() {
        return PKCSObjectIdentifiers.id_aa_ets_escTimeStamp.getId();
    }

    @Override
    protected final List<Object> getCarimbos() {
        return this.dados.getTimeStampsByOid(PKCSObjectIdentifiers.id_aa_ets_escTimeStamp);
    }

    @Override
    protected final byte[] calcularHashCarimbo(StatusCarimbo carimbo) {
        byte[] conteudo;
        if (carimbo.getCarimbo() != null) {
            if ((conteudo = this.concatenarAtributos()) != null) {
                try {
                    // The digest algorithm comes from the stamp's TSTInfo rather than from the
                    // signature, so a stamp issued with SHA-512 over a SHA-256 signature is
                    // recomputed with SHA-512.
                    return X509Util.calcularHash(carimbo.getCarimbo().getTSTInfo().getAlgoritmoHash(), conteudo);
                } catch (Exception e) {
                    adicionarMensagem("erro.carimbo.calcular.hash.conteudo", carimbo, e,
                            StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
                }
            } else {
                adicionarMensagem("erro.carimbo.assinatura.atributos", carimbo, null,
                        StatusVerificacaoEnum.INVALIDO);
            }
        }
        return null;
    }

    // Signature value followed by the signature time stamps and the certificate and revocation references
    private byte[] concatenarAtributos() {
        // Any failure yields null, which the caller reports as an attribute error. When the signer
        // has no unsigned attributes, the null table makes getAll throw, and that ends up here
        // too.
        try {
            ByteArrayOutputStream stream;
            Attribute certificateRefsAttribute, revocationRefsAttribute;
            ASN1EncodableVector all;
            AttributeTable unsignedAttributes;

            (stream = new ByteArrayOutputStream())
                    .write(this.dados.signerInformation.getSignature());
            // Each signature time-stamp attribute adds its DER type OID and then its DER value
            // set, in table order. A signer with several such stamps has all of them appended.
            all = (unsignedAttributes = this.dados.signerInformation.getUnsignedAttributes()).getAll(
                    PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            for (int i = 0; i < all.size(); i++) {
                Attribute attribute = (Attribute)all.get(i);
                stream.write(attribute.getAttrType().getEncoded());
                stream.write(attribute.getAttrValues().getEncoded());
            }

            // The two reference attributes are appended only when present. An absent one is
            // skipped without error, so the hashed bytes just end earlier.
            if ((certificateRefsAttribute = unsignedAttributes.get(PKCSObjectIdentifiers.id_aa_ets_certificateRefs)) != null) {
                stream.write(certificateRefsAttribute.getAttrType().getEncoded());
                stream.write(certificateRefsAttribute.getAttrValues().getEncoded());
            }

            if ((revocationRefsAttribute = unsignedAttributes.get(PKCSObjectIdentifiers.id_aa_ets_revocationRefs)) != null) {
                stream.write(revocationRefsAttribute.getAttrType().getEncoded());
                stream.write(revocationRefsAttribute.getAttrValues().getEncoded());
            }

            return stream.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

}
