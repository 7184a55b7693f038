/*
 * Specializes the shared time-stamp verification for the signature-time-stamp attribute. It
 * supplies the attribute's OID, the time stamps that the signer data holds under that OID, and the
 * reference hash for each stamp. That hash is the digest of the signer's signature value, computed
 * with the algorithm named in the stamp's TSTInfo.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.x509.util.X509Util;

import java.util.List;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Verifies the signature-time-stamp attribute.
 */
public final class SignatureTimeStampValidator extends TimestampVerifier {

    public SignatureTimeStampValidator(
        StatusAssinaturaAbstract status,
        CmsSignatureBuilder builder,
        SignerInfoWrapper signerData,
        PoliticaAssinatura politica,
        GerenciadorDeCadeiaELCR gerenciadorDeCadeiaELCR,
        ContextoVerificacao contextoVerificacao
    ) {
        super(status, builder, signerData, politica, gerenciadorDeCadeiaELCR, contextoVerificacao);
    }

    @Override
    protected final String getAttributeOid() {
        return PKCSObjectIdentifiers.id_aa_signatureTimeStampToken.getId();
    }

    @Override
    protected final List<Object> getAttributes() {
        return this.signerData.getTimeStamps(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
    }

    @Override
    protected final byte[] calculateHash(StatusCarimbo st) {
        // A stamp without a parsed token yields null, and no status is recorded here.
        if (st.getCarimbo() != null) {
            // Get the hash algorithm and the hash of the signerSignature, as
            // TS must have been created over this.
            final byte[] signature = this.signerData.signerInformation.getSignature();
            if (signature != null) {
                try {
                    // The algorithm comes from the stamp itself, so each stamp is hashed with its
                    // own algorithm.
                    return X509Util.calcularHash(st.getCarimbo().getTSTInfo().getAlgoritmoHash(), signature);
                } catch (Exception e) {
                    // A hashing failure is recorded on the stamp's own status as not integral, and
                    // the method then falls through to return null.
                    this.addStatus("erro.carimbo.calcular.hash.conteudo", st, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
                }
            } else {
                // A missing signature value marks the stamp INVALIDO rather than not integral.
                this.addStatus("erro.carimbo.assinatura.atributos", st, null, StatusVerificacaoEnum.INVALIDO);
            }
        }

        // Could not get the reference hash value.
        return null;
    }

}
