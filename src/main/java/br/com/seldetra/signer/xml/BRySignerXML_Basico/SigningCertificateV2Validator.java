/*
 * Checks the XAdES SigningCertificateV2 attribute against the signer certificate. It uses the same
 * policy rule as version 1 for a missing attribute. When the attribute and the certificate are
 * both present, only the certificate digest is compared: the certificate is hashed with the
 * algorithm named by the attribute's DigestMethod URI and checked against the base64-decoded
 * DigestValue.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.xml.schema.CertIDTypeV2;
import br.com.seldetra.signer.xml.schema.DigestAlgAndValueType;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

public final class SigningCertificateV2Validator extends BaseVerifier {

    public SigningCertificateV2Validator(final StatusAssinaturaAbstract status, final SignatureDocument dados, final XAdESSignature xades, final PoliticaAssinatura politica) {
        super(status, dados, xades, politica);
    }

    @Override
    public final void executarVerificacao() {
       
        final CertIDTypeV2 certIdV2 = dados.getSigningCertificateV2();

        // The mandatory check uses the SigningCertificateV2 local name, but the message key is the
        // same as for version 1.
        if (certIdV2 == null) {
            if (politica.isAtributoObrigatorio(SignatureQNames.SIGNING_CERTIFICATE_V2.getLocalPart())) {
            	adicionarStatus("erro.assinatura.atributo.obrigatorio.ausente.signingCertificate", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
            }
        }

        final X509Certificado certificado = dados.getSignerCertificate();
        
        // If the certificate is null, no comparison runs and no status is recorded.
        if (certIdV2 != null && certificado != null) {

        	final DigestAlgAndValueType certDigest = certIdV2.getCertDigest();
        	final AlgoritmoHash algoritmo = AlgoritmoHash.getAlgoritmoDoURI(certDigest.getDigestMethod().getAlgorithm());
            // Arrays.equals compares the bytes, so a different hash length also counts as a
            // mismatch.
            if (!Arrays.equals(DatatypeConverter.parseBase64Binary(certDigest.getDigestValue()), certificado.getHashCertificado(algoritmo))) {
            	adicionarStatus("erro.assinatura.atributo.signingCertificate.hash.diferente", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
            }

            certIdV2.getIssuerSerialV2();
        }
    }
}
