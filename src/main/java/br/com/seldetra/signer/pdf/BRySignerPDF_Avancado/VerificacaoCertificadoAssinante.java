/*
 * Compares the certificate hash stored in the signing-certificate attribute with the hash of the
 * signer's certificate. The v2 attribute wins when both are present. v2 hashes with the algorithm
 * declared in its first ESSCertIDv2, while v1 always uses SHA-1. A byte mismatch marks the
 * signature invalid.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import br.com.seldetra.x509.util.AlgoritmoHash;
import java.util.Arrays;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificate;
import org.bouncycastle.asn1.ess.SigningCertificateV2;

/**
 * Confere o hash do certificado do signatario com o atributo signing-certificate(-v2).
 */
public final class VerificacaoCertificadoAssinante extends VerificacaoPasso {


	public VerificacaoCertificadoAssinante(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica) {
		super(status, dados, assinatura, politica);
	}

	@Override
	public void verificar() {
		try {
			ASN1Encodable v2 = valor(PKCSObjectIdentifiers.id_aa_signingCertificateV2, true);
			ASN1Encodable v1 = valor(PKCSObjectIdentifiers.id_aa_signingCertificate, true);
			if (v1 == null && v2 == null) {
				// A missing attribute is an error only for a signer that is not a
				// counter-signature and whose policy requires either version.
				if (!assinatura.contraAssinatura && (obrigatorio(PKCSObjectIdentifiers.id_aa_signingCertificateV2) || obrigatorio(PKCSObjectIdentifiers.id_aa_signingCertificate))) {
					registrar("erro.assinatura.atributo.obrigatorio.ausente.signingCertificate", status, null, StatusVerificacaoEnum.INVALIDO);
				}
				return;
			}
			// Without the signer certificate there is nothing to hash, so the step ends without
			// any message.
			if (assinatura.certificado == null) return;
			final byte[] esperado;
			final byte[] calculado;
			if (v2 != null) {
				// Only the first certificate identifier is compared; an empty array throws and is
				// recorded as a structural error.
				final ESSCertIDv2 id = SigningCertificateV2.getInstance(v2).getCerts()[0];
				esperado = id.getCertHash();
				calculado = assinatura.certificado.getHashCertificado(AlgoritmoHash.getAlgoritmo(id.getHashAlgorithm().getAlgorithm().getId()));
			} else {
				esperado = SigningCertificate.getInstance(v1).getCerts()[0].getCertHash();
				calculado = assinatura.certificado.getHashCertificado(AlgoritmoHash.SHA1);
			}
			// Arrays.equals also returns false when the lengths differ, for example a 20-byte
			// SHA-1 value against a 32-byte SHA-256 value.
			if (!Arrays.equals(esperado, calculado)) {
				registrar("erro.assinatura.atributo.signingCertificate.hash.diferente", status, null, StatusVerificacaoEnum.INVALIDO);
			}
		} catch (Exception e) {
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}
