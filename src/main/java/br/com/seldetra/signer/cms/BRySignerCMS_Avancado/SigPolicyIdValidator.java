package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.util.Arrays;

/**
 * Validates the signature-policy-identifier attribute.
 */
public final class SigPolicyIdValidator extends AbstractAttributeVerifier {

    /**
     * Starts false in the constructor. When it is true and a policy was parsed, execute adds a
     * not-allowed alert but still runs all the digest checks.
     */
    public boolean policyAttributePresent;

    public SigPolicyIdValidator(
        StatusAssinaturaAbstract status,
        CmsSignatureBuilder builder,
        SignerInfoWrapper signerData,
        PoliticaAssinatura politica
    ) {
        super(status, builder, signerData, politica);
        this.policyAttributePresent = false;
    }

    @Override
    public final void execute() {
        final SignaturePolicy signaturePolicy = this.signerData.getSignaturePolicy();

        final PadraoAssinaturaEnum padraoAssinatura = this.status.getPadraoAssinatura();

        // Skips every check for plain CMS, for ETSI profiles, or when no policy was parsed.
        // Short-circuit keeps the cast from running for CMS, so the cast
        // assumes every other standard has a StatusAssinaturaAvancado.
        if (
                padraoAssinatura == PadraoAssinaturaEnum.CMS ||
                ((StatusAssinaturaAvancado) this.status).getStatusPoliticaAssinatura().getPerfil().isETSI() ||
                signaturePolicy == null
        ) {
            return;
        }

        if (this.policyAttributePresent) {
            this.addStatus(
                    "alerta.assinatura.atributo.nao.permitido.presente.contra.sigPolicyID",
                    this.status,
                    null,
                    StatusVerificacaoEnum.VALIDO_COM_ALERTA
            );
        }

        final AlgoritmoHash hashAlgorithm = signaturePolicy.hashAlgorithm;
        final byte[] digestValue = signaturePolicy.hashValue;

        // Digest lengths in bytes: SHA-1 = 20, SHA-256 = 32, SHA-512 = 64.
        final boolean sha1wrongLen = (hashAlgorithm == AlgoritmoHash.SHA1) && (digestValue.length != 20);
        final boolean sha256wrongLen = (hashAlgorithm == AlgoritmoHash.SHA256) && (digestValue.length != 32);
        final boolean sha512wrongLen = (hashAlgorithm == AlgoritmoHash.SHA512) && (digestValue.length != 64);

        // Only these three algorithms are length-checked. A mismatch, e.g. SHA-256 with 20 bytes,
        // reports the algorithm and the actual length, and the hash comparison still runs.
        if (sha1wrongLen || sha256wrongLen || sha512wrongLen) {
            this.addStatus(
                    "alerta.assinatura.atributo.sigPolicyId.hash.nao.confere",
                    this.status,
                    null,
                    StatusVerificacaoEnum.VALIDO_COM_ALERTA,
                    new Object[]{hashAlgorithm, digestValue.length}
            );
        }

        // A null result means no hash could be produced for this algorithm; that case gets its own
        // alert in the final branch.
        final byte[] hashCalculadoPolitica = this.politica.getHashCalculadoPolitica(hashAlgorithm);
        // An alert is raised only when the digest matches neither the computed hash nor the stored
        // one; with no stored hash, a mismatch with the computed hash is enough.
        if ((hashCalculadoPolitica != null) && !Arrays.equals(hashCalculadoPolitica, digestValue)) {

            // The computed hash differs; compare with the hash value stored in the policy.
            if (!Arrays.equals(this.politica.getHashPoltica(), digestValue)) {
                this.addStatus(
                        "alerta.assinatura.atributo.sigPolicyId.hash.diferente",
                        this.status,
                        null,
                        StatusVerificacaoEnum.VALIDO_COM_ALERTA
                );
            }

        } else if (hashCalculadoPolitica == null) {
            this.addStatus(
                    "alerta.assinatura.atributo.sigPolicyId.algoritmo.hash.diferente",
                    this.status,
                    null,
                    StatusVerificacaoEnum.VALIDO_COM_ALERTA
            );
        }

    }

    private void setPolicyAttributePresent(boolean policyAttributePresent) {
        this.policyAttributePresent = policyAttributePresent;
    }
}
