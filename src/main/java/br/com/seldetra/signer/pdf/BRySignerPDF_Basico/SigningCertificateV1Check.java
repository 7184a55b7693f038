/*
 * Checks the signingCertificate attribute of a CMS signer against the signer's own certificate.
 * verificar first decides whether a missing attribute is an error. Then, only when both the
 * reference and the certificate are present, it compares hash, issuer and serial number. Each
 * mismatch adds its own INVALIDO message, so one signature can collect several, and nothing
 * returns early.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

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
 * Verifica o atributo signingCertificate da assinatura.
 *
 */
public final class SigningCertificateV1Check extends BaseVerification {

    public SigningCertificateV1Check(StatusAssinaturaAbstract status, ContainerCMS pkcsSignature, AssinaturaCMS pkcsSignerInfo,
                                     PoliticaAssinatura politicaAssinatura) {
        super(status, pkcsSignature, pkcsSignerInfo, politicaAssinatura);
    }

    @Override
    public final void verificar() {
        CertificateReference bcSigningCertificate = dados.getSigningCertificate();

        // The cast runs only when the standard is CADES, because the && short-circuits, so a CAdES
        // status must be a StatusAssinaturaAvancado.
        boolean isCades = status.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES && ((StatusAssinaturaAvancado) status).getStatusPoliticaAssinatura().getPerfil().isETSI();

        /*
         * Atributo ausente quando exigido pela política ou, em perfil ETSI do CAdES, quando o hash é SHA-1.
         */
        if (bcSigningCertificate == null
        		&& (politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_signingCertificate.getId())
        				|| isCades && status.getAlgoritmoHash() == AlgoritmoHash.SHA1)) {
            // Absence is an error when the policy lists the attribute as mandatory, or for an ETSI
            // CAdES profile signed with SHA-1. With any other hash in that profile, this check
            // stays silent and the V2 check demands its own attribute instead.
            adicionarMensagem("erro.assinatura.atributo.obrigatorio.ausente.signingCertificate", this.status, null, StatusVerificacaoEnum.INVALIDO);
        }


        /*
         * Comparar a informação do certificado com o Signing Certificate: hash, emissor e número serial.
         */
        X509Certificado certificate = this.dados.certificate;

        if (bcSigningCertificate != null && certificate != null) {

        	// The certificate is rehashed with the algorithm named in the reference, so both byte
        	// arrays come from the same digest whatever that algorithm is.
        	if(!Arrays.equals(bcSigningCertificate.certHash, certificate.getHashCertificado(bcSigningCertificate.getHashAlgorithm())))
        	{
        		adicionarMensagem("erro.assinatura.atributo.signingCertificate.hash.diferente", this.status, null, StatusVerificacaoEnum.INVALIDO);
        	}

            // Stays null when the issuer cannot be read, which skips the issuer comparison below
            // instead of failing the whole check.
            X500Principal bcIssuer = null;
            try {
                bcIssuer = bcSigningCertificate.getIssuerPrincipal();
            } catch (IOException e) {
                // emissor ilegível: a comparação é ignorada
            }

            if (bcIssuer != null && !bcIssuer.equals(certificate.getX509Certificate().getIssuerX500Principal())) {
                adicionarMensagem("erro.assinatura.atributo.signingCertificate.emissor.diferente", this.status, null, StatusVerificacaoEnum.INVALIDO);
            }

            // A reference without a serial number skips this comparison, so only a serial that is
            // present and different is reported.
            if (bcSigningCertificate.getSerialNumber() != null && !bcSigningCertificate.getSerialNumber().equals(certificate.getNumeroSerial())) {
                adicionarMensagem("erro.assinatura.atributo.signingCertificate.numero.serial.diferente", this.status, null, StatusVerificacaoEnum.INVALIDO);
            }
        }

    }

}
