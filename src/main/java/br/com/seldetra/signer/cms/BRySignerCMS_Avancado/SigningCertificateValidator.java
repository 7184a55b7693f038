/*
 * Checks the signing-certificate reference in the signer data against the signer's certificate and
 * records each mismatch on the status as INVALIDO. It reports the attribute as missing when the
 * policy requires it, or when a CAdES signature under an ETSI profile uses SHA-1. When both the
 * reference and the certificate exist, it compares the certificate hash, then the issuer, then the
 * serial number, and each check adds its own error.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusAssinaturaAvancado;
import br.com.seldetra.comuns.status.enums.PadraoAssinaturaEnum;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Validates the signing-certificate attribute.
 */
public final class SigningCertificateValidator extends AbstractAttributeVerifier {

    public SigningCertificateValidator(
        StatusAssinaturaAbstract status,
        CmsSignatureBuilder builder,
        SignerInfoWrapper signerData,
        PoliticaAssinatura politica
    ) {
        super(status, builder, signerData, politica);
    }

    @Override
    public final void execute() {
        final CertificateReference signingCertificate = this.signerData.getSigningCertificate();
        final PadraoAssinaturaEnum padraoAssinatura = this.status.getPadraoAssinatura();
        // The short-circuit limits the cast to CAdES, and the flag is true only for CAdES with an
        // ETSI profile.
        final boolean checkIssuerSerial = (padraoAssinatura == PadraoAssinaturaEnum.CADES)
                && ((StatusAssinaturaAvancado) this.status).getStatusPoliticaAssinatura().getPerfil().isETSI();

        // Is the attribute present at all?
        if (
                signingCertificate == null &&
                (
                        this.politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_signingCertificate.getId()) ||
                        checkIssuerSerial && (this.status.getAlgoritmoHash() == AlgoritmoHash.SHA1)
                )
        ) {
            // SHA-1 is the triggering case here, the reverse of SigningCertificateV2Validator. So
            // a CAdES ETSI signature hashed with SHA-1 and lacking this attribute is reported even
            // when the policy does not require the attribute.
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
        if (signingCertificate == null || signerCertificate == null) {
            return;
        }

        // Comparison of hash values.
        final byte[] hash = signerCertificate.getHashCertificado(signingCertificate.getHashAlgorithm());

        // The certificate was hashed with the reference's own algorithm. A mismatch here is
        // reported independently of the issuer and serial checks that follow.
        if (!Arrays.equals(signingCertificate.certHash, hash)) {
            this.addStatus(
                "erro.assinatura.atributo.signingCertificate.hash.diferente",
                this.status,
                null,
                StatusVerificacaoEnum.INVALIDO
            );
        }

        // Comparison of certificate issuer and serial number, if present.
        X500Principal issuer;
        try {
            issuer = signingCertificate.getIssuerPrincipal();
        } catch (IOException e) {
            // Only an IOException is absorbed, as null, which skips the issuer comparison. Other
            // exceptions propagate out of execute.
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

        // A reference without a serial number skips this check.
        if (
                signingCertificate.getSerialNumber() != null &&
                !signingCertificate.getSerialNumber().equals(signerCertificate.getNumeroSerial())
        ) {
            this.addStatus(
                    "erro.assinatura.atributo.signingCertificate.numero.serial.diferente",
                    this.status,
                    null,
                    StatusVerificacaoEnum.INVALIDO
            );
        }
    }

}
