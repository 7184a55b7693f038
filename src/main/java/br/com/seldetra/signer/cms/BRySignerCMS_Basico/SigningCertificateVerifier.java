/*
 * Checks a signer's signing-certificate reference against the certificate held in the verification
 * context. A missing reference is an error when the policy makes the attribute mandatory, or for a
 * CAdES ETSI signature using SHA-1. Otherwise a present reference is compared by hash, issuer and
 * serial number, and each mismatch adds its own INVALIDO message.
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

import java.io.IOException;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

public final class SigningCertificateVerifier extends AbstractVerifier{

	public SigningCertificateVerifier(StatusAssinaturaAbstract status, CmsSignatureBuilder builder, SignerInfoWrapper signerInfo, PoliticaAssinatura politica) {
		super(status, builder, signerInfo, politica);

	}

	@Override
	public final void verificar() {
		CertificateReference certRef = context.getSigningCertificate();
		
		// The cast is evaluated only for a CAdES status, because && short-circuits.
		boolean decision = status.getPadraoAssinatura() == PadraoAssinaturaEnum.CADES && ((StatusAssinaturaAvancado)status).getStatusPoliticaAssinatura().getPerfil().isETSI();
		
		if (certRef == null && (politica.isAtributoObrigatorio(PKCSObjectIdentifiers.id_aa_signingCertificate.getId()) || (decision && status.getAlgoritmoHash() == AlgoritmoHash.SHA1) )){
			addMensagem("erro.assinatura.atributo.obrigatorio.ausente.signingCertificate", status, 
					null, StatusVerificacaoEnum.INVALIDO);
		}
		else {
			X509Certificado signingCertificate = context.certificate;
			// Without both a reference and a certificate there is nothing to compare, so an
			// optional attribute that is absent ends here silently.
			if (certRef == null || signingCertificate == null) return;
			
			// Hashes the certificate with the algorithm named in the reference, so a SHA-256
			// reference is compared with the SHA-256 digest of the certificate.
			if (!Arrays.equals(certRef
									.certHash, signingCertificate
									.getHashCertificado(certRef
															.getHashAlgorithm())))
					addMensagem("erro.assinatura.atributo.signingCertificate.hash.diferente",
							status, null, StatusVerificacaoEnum.INVALIDO);
			
			
			X500Principal certificadoRefIssuer 
							= null;
			
			// An IOException leaves the issuer null, which skips the issuer comparison instead of
			// reporting it.
			try {
				certificadoRefIssuer = certRef.getIssuerPrincipal();
			} catch (IOException e) {	}
			
			if (certificadoRefIssuer != null && 
						!certificadoRefIssuer
								.equals(signingCertificate
											.getX509Certificate()
											.getIssuerX500Principal()))
				addMensagem("erro.assinatura.atributo.signingCertificate.emissor.diferente",
									status, null, StatusVerificacaoEnum.INVALIDO);
			
			// A reference without a serial number skips this comparison.
			if (certRef.getSerialNumber() != null && !certRef.getSerialNumber().equals(signingCertificate.getNumeroSerial()))
				addMensagem("erro.assinatura.atributo.signingCertificate.numero.serial.diferente",
									status, null, StatusVerificacaoEnum.INVALIDO);
		}
	}

}
