/*
 * Checks the signingCertificateV2 attribute like the V1 check, but with the SHA-1 rule inverted,
 * so in an ETSI CAdES profile the signature's hash algorithm decides which of the two attributes
 * is demanded. When reference and certificate are both present, it compares issuer, serial number
 * and certificate hash in that order. It adds one INVALIDO message per mismatch and an
 * informational note when the reference was hashed with SHA-256.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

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
 * Verifica o atributo signingCertificateV2 da assinatura.
 *
 */
public final class SigningCertificateV2Check extends BaseVerification {

    public SigningCertificateV2Check(StatusAssinaturaAbstract status, ContainerCMS pkcsSignature, AssinaturaCMS pkcsSignerInfo,
                                     PoliticaAssinatura politicaAssinatura) {
        super(status, pkcsSignature, pkcsSignerInfo, politicaAssinatura);
    }

    @Override
    public final void verificar() {
        CertificateReference bcSigningCertificate = dados.getSigningCertificateV2();
        // The short-circuit keeps the cast from running unless the standard is CADES.
        boolean isCades = status.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES
        		&& ((StatusAssinaturaAvancado) status).getStatusPoliticaAssinatura().getPerfil().isETSI();

        /*
         * Atributo ausente quando exigido pela política ou, em perfil ETSI do CAdES, quando o hash não é SHA-1.
         */
        if (bcSigningCertificate == null
        		&& (politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_signingCertificateV2.getId())
        				|| isCades && status.getAlgoritmoHash() != AlgoritmoHash.SHA1)) {
            // Example: ETSI CAdES signed with SHA-256 and no V2 attribute gives this error even if
            // the policy does not require it, while with SHA-1 only a policy requirement does. The
            // message key is the same one the V1 check uses for its absence.
            adicionarMensagem("erro.assinatura.atributo.obrigatorio.ausente.signingCertificate", this.status, null, StatusVerificacaoEnum.INVALIDO);
        }

        /*
         * Comparar a informação do certificado com o Signing Certificate: emissor, número serial e hash.
         */
        X509Certificado certificate = this.dados.certificate;

        if (bcSigningCertificate != null && certificate != null) {

            // Any exception while reading the issuer, not only IOException, leaves this null and
            // skips the issuer comparison.
            X500Principal bcIssuer = null;
            try {
                bcIssuer = bcSigningCertificate.getIssuerPrincipal();
            } catch (Exception e) {
                // emissor ilegível: a comparação é ignorada
            }

            if (bcIssuer != null && !bcIssuer.equals(certificate.getX509Certificate().getIssuerX500Principal())) {
                adicionarMensagem("erro.assinatura.atributo.signingCertificate.emissor.diferente", this.status, null, StatusVerificacaoEnum.INVALIDO);
            }

            if (bcSigningCertificate.getSerialNumber() != null && !bcSigningCertificate.getSerialNumber().equals(certificate.getNumeroSerial())) {
                adicionarMensagem("erro.assinatura.atributo.signingCertificate.numero.serial.diferente", this.status, null, StatusVerificacaoEnum.INVALIDO);
            }

            if (bcSigningCertificate.hashAlgorithm == AlgoritmoHash.SHA256) {
                // Passed with a null status, unlike the error messages, and it does not replace
                // the hash comparison that still runs below.
                adicionarMensagem("info.assinatura.atributo.signingCertificate.algoritmo.hash.SHA256.presente", this.status, null, null);
            }

            // The certificate is rehashed with the algorithm the reference names, so SHA-256 and
            // other digests are compared alike.
            if (!Arrays.equals(bcSigningCertificate.certHash, certificate.getHashCertificado(bcSigningCertificate.getHashAlgorithm()))) {
                adicionarMensagem("erro.assinatura.atributo.signingCertificate.hash.diferente", this.status, null, StatusVerificacaoEnum.INVALIDO);
            }
        }

    }


}
