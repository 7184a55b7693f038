/*
 * Checks the integrity of one signer. The message-digest is stored on the status as the original
 * document hash, and the signer's digest algorithm is stored as the hash algorithm. When
 * dados.digestValues holds an external digest for that algorithm and the signer is not a
 * counter-signature, the code compares the message-digest with it and verifies the signature value
 * over the signed attributes. Without signed attributes, the code instead RSA-decrypts the
 * signature and compares the DigestInfo. In every other case the whole check is left to
 * SignerInformation.verify.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import br.com.seldetra.x509.util.AlgoritmoHash;
import java.util.Arrays;
import javax.crypto.Cipher;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Verifica a integridade: message-digest e valor da assinatura com a chave publica do signatario.
 */
public final class VerificacaoDigest extends VerificacaoPasso {


	public VerificacaoDigest(StatusAssinaturaAbstract status, DadosCMS dados, AssinaturaCMS assinatura, PoliticaAssinatura politica) {
		super(status, dados, assinatura, politica);
	}

	@Override
	public void verificar() {
		try {
			final ASN1Encodable md = valor(PKCSObjectIdentifiers.pkcs_9_at_messageDigest, true);
			if (md != null) {
				// The hash is stored before any integrity check, so it is on the status even when
				// a later check fails.
				status.setHashDocumentoOriginal(ASN1OctetString.getInstance(md).getOctets());
			} else if (assinatura.signerInformation.getSignedAttributes() != null) {
				registrar("erro.assinatura.atributo.obrigatorio.ausente.messageDigest", status, null, StatusVerificacaoEnum.INVALIDO);
			}
			final AlgoritmoHash hash = assinatura.obterAlgoritmoHash();
			if (hash != null) status.setAlgoritmoHash(hash);
			else registrar("erro.assinatura.atributo.ausente.digestAlgOID", status, null, StatusVerificacaoEnum.INVALIDO);
			// No certificate means no public key, so no integrity check is attempted and nothing
			// is recorded.
			if (assinatura.certificado == null) return;
			final byte[] externo = hash == null ? null : dados.digestValues.get(hash);
			if (externo != null && !assinatura.contraAssinatura) {
				// Conteudo destacado informado pelo resumo (intervalos do PDF): o message-digest deve igualar o resumo
				// calculado e o valor da assinatura deve cobrir os atributos assinados.
				if (md != null) {
					// A digest mismatch is recorded, but the signature value is still verified, so
					// both messages can end up on the status.
					if (!Arrays.equals(ASN1OctetString.getInstance(md).getOctets(), externo)) {
						registrar("erro.assinatura.invalida.nao.integra.conteudo.alterado", status, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
					}
					// The verifier combines the signer certificate's public key with the signer's
					// signature and digest algorithms, and relies on the "BC" provider being
					// registered.
					final ContentVerifier verificador = new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC")
							.build(assinatura.certificado.getX509Certificate().getPublicKey())
							.getContentVerifier(assinatura.signerInformation.toASN1Structure().getDigestEncryptionAlgorithm(),
									assinatura.signerInformation.getDigestAlgorithmID());
					// The signature covers the DER-encoded signed attributes, not the document
					// bytes.
					verificador.getOutputStream().write(assinatura.signerInformation.getEncodedSignedAttributes());
					if (!verificador.verify(assinatura.signerInformation.getSignature())) {
						registrar("erro.assinatura.invalida.nao.integra", status, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
					}
					return;
				}
				// Without signed attributes, the signature value is treated as a PKCS#1 v1.5 RSA
				// block wrapping a DigestInfo; a non-RSA key or a malformed block throws and is
				// recorded as a structural error.
				final Cipher cifra = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
				cifra.init(Cipher.DECRYPT_MODE, assinatura.certificado.getX509Certificate().getPublicKey());
				final DigestInfo info = DigestInfo.getInstance(ASN1Primitive.fromByteArray(cifra.doFinal(assinatura.signerInformation.getSignature())));
				// The digest recovered from the signature must match the external digest byte for
				// byte.
				if (!Arrays.equals(info.getDigest(), externo)) {
					registrar("erro.assinatura.invalida.nao.integra", status, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
				}
				return;
			}
			// This path is used when no external digest applies or the signer is a
			// counter-signature; the library's exceptions are mapped to specific messages below.
			try {
				if (!assinatura.signerInformation.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC")
						.build(assinatura.certificado.getX509Certificate().getPublicKey()))) {
					registrar("erro.assinatura.invalida.nao.integra", status, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
				}
			} catch (CMSSignerDigestMismatchException e) {
				registrar("erro.assinatura.invalida.nao.integra.conteudo.alterado", status, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
			} catch (OperatorCreationException e) {
				registrar("erro.assinatura.invalida.parametro.verificacao.certificado", status, e, StatusVerificacaoEnum.INVALIDO);
			} catch (CMSException e) {
				registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
			}
		} catch (Exception e) {
			registrar("erro.assinatura.invalida.estrutura", status, e, StatusVerificacaoEnum.INVALIDO);
		}
	}
}
