/*
 * Checks a CMS signer's signing-certificate-v2 attribute against the signer's certificate and
 * records the outcome as messages on the shared status. It first decides whether a missing
 * attribute is an error, from the policy or from an ETSI CAdES profile. When both the attribute
 * and the certificate are present, it compares issuer, serial number and certificate hash, and
 * flags each mismatch as invalid.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;
import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CertificateReference;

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

public final class SigningCertificateCheck extends AbstractVerifier {

    public SigningCertificateCheck(StatusAssinaturaAbstract status, CmsSignatureBuilder signatureData,
                                   SignerInfoWrapper context, PoliticaAssinatura politica) {
        super(status, signatureData, context, politica);
    }

    @Override
    public final void verificar() {
        CertificateReference signingCertificateV2 = context.getSigningCertificateV2();
        boolean isETSI = false;

        //Se for um padrão CAdES e o perfil for ETSI deve ser utilizado o atributo signing-certificate-v2
        if (status.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES
            && ((StatusAssinaturaAvancado) status).getStatusPoliticaAssinatura().getPerfil().isETSI()) {
            isETSI = true;
        }

        // A ausencia do atributo deve gerar erro
        if (signingCertificateV2 == null) {
            // A missing attribute is an error if the policy requires it, or under ETSI with any
            // hash other than SHA1; for example, ETSI with SHA1 and no policy requirement adds no
            // message.
            if (politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId())
                || (isETSI && status.getAlgoritmoHash() != AlgoritmoHash.SHA1)) {
                addMensagem("erro.assinatura.atributo.obrigatorio.ausente.signingCertificate", status, null, StatusVerificacaoEnum.INVALIDO);
            }
        }

        final X509Certificado certificate = context.certificate;

        // With no certificate nothing is compared and no message is added, even if the attribute
        // exists.
        if (signingCertificateV2 != null && certificate != null) {
            X500Principal issuer = null;

            try {
                issuer = signingCertificateV2.getIssuerPrincipal();
            } catch (Exception e) {
                // emissor ilegível: a comparação é ignorada
            }

            // A null issuer, including one left null by the failed read above, skips the issuer
            // comparison.
            if (issuer != null) {
                if (!issuer.equals(certificate.getX509Certificate().getIssuerX500Principal())) {
                    addMensagem("erro.assinatura.atributo.signingCertificate.emissor.diferente", status, null, StatusVerificacaoEnum.INVALIDO);
                }
            }

            // Without a serial number in the reference, only the hash decides the match.
            if (signingCertificateV2.getSerialNumber() != null) {
                if (!signingCertificateV2.getSerialNumber().equals(certificate.getNumeroSerial())) {
                    addMensagem("erro.assinatura.atributo.signingCertificate.numero.serial.diferente", status, null, StatusVerificacaoEnum.INVALIDO);
                }
            }

            if (signingCertificateV2.getRawHashAlgorithm() == AlgoritmoHash.SHA256) {
                // The null verification state adds a note without marking the signature invalid.
                addMensagem("info.assinatura.atributo.signingCertificate.algoritmo.hash.SHA256.presente", status, null, null);
            }

            // Arrays.equals treats two null arrays as equal, so an error here needs a hash
            // mismatch or just one of the two being null.
            if (!Arrays.equals(signingCertificateV2.certHash, certificate.getHashCertificado(signingCertificateV2.getHashAlgorithm()))) {
                addMensagem("erro.assinatura.atributo.signingCertificate.hash.diferente", status, null, StatusVerificacaoEnum.INVALIDO);
            }

        }

    }

}
