/*
 * Checks the XAdES SigningCertificate attribute against the signer certificate. A missing
 * attribute adds an error only when the policy marks it mandatory. When both the attribute and the
 * certificate are present, it checks the certificate digest, the issuer name and the serial number
 * in turn. There is no early return, so each mismatch adds its own INVALIDO status and several can
 * pile up in one run.
 */
package br.com.seldetra.signer.xml.BRySignerXML_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.xml.schema.CertIDType;
import br.com.seldetra.signer.xml.schema.DigestAlgAndValueType;
import br.com.seldetra.signer.xml.schema.X509IssuerSerialType;
import br.com.seldetra.x509.certificado.X509Certificado;
import br.com.seldetra.x509.certificado.X509DistinguishedName;
import br.com.seldetra.x509.util.AlgoritmoHash;

import java.util.Arrays;

import javax.xml.bind.DatatypeConverter;

public final class SigningCertificateV1Validator extends BaseVerifier {

    public SigningCertificateV1Validator(final StatusAssinaturaAbstract status, final SignatureDocument dados, final XAdESSignature xades, final PoliticaAssinatura politica) {
        super(status, dados, xades, politica);
    }

    @Override
    public final void executarVerificacao() {
        
    	final CertIDType certId = dados.getSigningCertificate();
        
    	// A missing attribute does not stop the method; the check at the next block then skips
    	// every comparison.
    	if (certId == null) {
            if (politica.isAtributoObrigatorio(SignatureQNames.SIGNING_CERTIFICATE.getLocalPart())) {
            	adicionarStatus("erro.assinatura.atributo.obrigatorio.ausente.signingCertificate", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
            }
        }

        final X509Certificado certificado = dados.getSignerCertificate();

        // If the certificate is missing, nothing is compared and no status is added.
        if (certId != null && certificado != null) {
            
        	final DigestAlgAndValueType certDigest = certId.getCertDigest();
            // The hash algorithm comes from the attribute's own DigestMethod URI, so the
            // certificate is hashed the same way the stored value was made.
            final AlgoritmoHash algoritmo = AlgoritmoHash.getAlgoritmoDoURI(certDigest.getDigestMethod().getAlgorithm());
           
            if (!Arrays.equals(DatatypeConverter.parseBase64Binary(certDigest.getDigestValue()), certificado.getHashCertificado(algoritmo))) {
            	adicionarStatus("erro.assinatura.atributo.signingCertificate.hash.diferente", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
            }

            final X509IssuerSerialType issuerSerial = certId.getIssuerSerial();

            try {
                // Strict parsing of both names; an IllegalArgumentException from either
                // constructor sends control to the catch.
                final X509DistinguishedName dnSerial = new X509DistinguishedName(issuerSerial.getX509IssuerName());
                final X509DistinguishedName dnCertificado = new X509DistinguishedName(certificado.getX509Certificate().getIssuerX500Principal().getName());

                // Exact DN equality is tried first, and the field-by-field comparison is only a
                // fallback.
                if (!dnSerial.equals(dnCertificado)) {
                    // Caso anterior nao seja verdadeiro, tentar verificar de modo mais permissivo possivel.
                    if ((!dnSerial.compararCampoACampo(dnCertificado))) {
                    	adicionarStatus("erro.assinatura.atributo.signingCertificate.emissor.diferente", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
                    }
                }
            } catch (IllegalArgumentException e) {
                // Excecao pode ser lancada de ambos os campos.
                final X509DistinguishedName dnSerial = new X509DistinguishedName(issuerSerial.getX509IssuerName(), true);
                // Both names are rebuilt with the constructor flag set to true, after the strict
                // parse failed.
                final X509DistinguishedName dnCertificado = new X509DistinguishedName(certificado.getX509Certificate().getIssuerX500Principal().getName(), true);

                final boolean atributoDnCertificadoLegado = dnCertificado.isDNLegado();
                final boolean atributoDnSerialLegado = dnSerial.isDNLegado();

                // If neither name is legacy, no issuer status is added on this path.
                if (atributoDnCertificadoLegado || atributoDnSerialLegado) {

                    // Regra: caso Serial ou Emitente sejam uma string DN. Realizar verificacao campo a campo para cada familia de elementos.
                    // Exemplo: OUs sao comparados com OUs.
                    if (!(dnSerial.compararCampoACampo(dnCertificado))) {
                    	adicionarStatus("erro.assinatura.atributo.signingCertificate.emissor.diferente", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
                    }
                }
            }

            // The serial check runs whatever the outcome of the issuer checks.
            if (!(issuerSerial.getX509SerialNumber()).equals(certificado.getNumeroSerial())) {
            	adicionarStatus("erro.assinatura.atributo.signingCertificate.numero.serial.diferente", statusAssinatura, null, StatusVerificacaoEnum.INVALIDO);
            }
        }
    }
}
