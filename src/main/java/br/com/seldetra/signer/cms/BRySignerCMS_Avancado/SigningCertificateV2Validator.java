/*
 * Checks the signing-certificate-v2 reference in the signer data against the signer's certificate
 * and records each problem on the status as INVALIDO. It first reports the attribute as missing
 * when the policy requires it, or when a CAdES ETSI signature uses a hash other than SHA-1. When
 * both the reference and the certificate exist, it then compares issuer, serial number and
 * certificate hash, and each of these adds its own error.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Validates the signing-certificate-v2 attribute.
 */
public final class SigningCertificateV2Validator extends AbstractAttributeVerifier {

    public SigningCertificateV2Validator(
        StatusAssinaturaAbstract status,
        CmsSignatureBuilder builder,
        SignerInfoWrapper signerData,
        PoliticaAssinatura politica
    ) {
        super(status, builder, signerData, politica);
    }

    @Override
    public final void execute() {
        final CertificateReference signingCertificateV2 = this.signerData.getSigningCertificateV2();
        final PadraoAssinaturaEnum padraoAssinatura = this.status.getPadraoAssinatura();
        // The short-circuit limits the cast to CAdES. This flag drives the non-SHA-1 case below,
        // mirroring SigningCertificateValidator, which handles SHA-1.
        final boolean checkIssuerSerial = (padraoAssinatura == PadraoAssinaturaEnum.CADES)
                && ((StatusAssinaturaAvancado) this.status).getStatusPoliticaAssinatura().getPerfil().isETSI();

        // Is the attribute present at all?
        if (signingCertificateV2 == null &&
                (
                        this.politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId()) ||
                        checkIssuerSerial && (this.status.getAlgoritmoHash() != AlgoritmoHash.SHA1)
                )
        ) {
            // For example, a CAdES ETSI signature hashed with SHA-256 and lacking the v2 attribute
            // lands here even when the policy does not list the attribute.
            this.addStatus(
                    "erro.assinatura.atributo.obrigatorio.ausente.signingCertificate",
                    this.status,
                    null,
                    StatusVerificacaoEnum.INVALIDO
            );
        }

        final X509Certificado signerCertificate = this.signerData.certificate;
        // Without both sides nothing can be compared, so the method ends here, after any presence
        // error.
        if (signingCertificateV2 == null || signerCertificate == null) {
            return;
        }

        // Comparison of certificate issuer and serial number, if present.
        X500Principal issuer;
        try {
            issuer = signingCertificateV2.getIssuerPrincipal();
        } catch (Exception e) {
            // Any failure while reading the issuer becomes null, which skips the issuer comparison
            // instead of reporting an error.
            issuer = null;
        }

        if (
                (issuer != null) &&
                !issuer.equals(signerCertificate.getX509Certificate().getIssuerX500Principal())
        ) {
            this.addStatus(
                    "erro.assinatura.atributo.signingCertificate.emissor.diferente",
                    this.status,
                    null,
                    StatusVerificacaoEnum.INVALIDO
            );
        }

        // A reference without a serial number skips this comparison.
        if (
                signingCertificateV2.getSerialNumber() != null && !signingCertificateV2.getSerialNumber().equals(signerCertificate.getNumeroSerial())
        ) {
            this.addStatus(
                    "erro.assinatura.atributo.signingCertificate.numero.serial.diferente",
                    this.status,
                    null,
                    StatusVerificacaoEnum.INVALIDO
            );
        }

        // Comparison of hash values.
        final byte[] hash = signerCertificate.getHashCertificado(signingCertificateV2.getHashAlgorithm());

        // The certificate is hashed with the algorithm named in the reference, so the byte
        // comparison matches whichever algorithm the reference declares.
        if (!Arrays.equals(signingCertificateV2.certHash, hash)) {
            this.addStatus(
                    "erro.assinatura.atributo.signingCertificate.hash.diferente",
                    this.status,
                    null,
                    StatusVerificacaoEnum.INVALIDO
            );
        }
    }

}
