/*
 * Checks that a CMS signer's signature is intact. verificar copies the messageDigest, digest
 * algorithm and signature algorithm onto the shared status, and only then, if a signer certificate
 * exists, calls verificarIntegridade. That method prefers BouncyCastle verification and falls back
 * to decifrarAssinatura, whose recovered digest is matched by compararHash against the document
 * hash or the signed-attributes hash. Every problem becomes a message on the status rather than an
 * exception, so several can pile up for one signer.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.CMSVerifierCertificateNotValidException;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Records the digest and algorithms on the status, then checks integrity with BouncyCastle or by
 * decrypting the RSA signature value (verifying an ECDSA one).
 */
public final class IntegridadeAssinatura extends BaseVerification {

    public IntegridadeAssinatura(StatusAssinaturaAbstract status, ContainerCMS context, AssinaturaCMS data,
            PoliticaAssinatura politica) {
        super(status, context, data, politica);
    }

    @Override
    public final void verificar() {
        byte[] messageDigest = this.dados.getMessageDigest();
        boolean temAtributosAssinados = this.dados.signerInformation.getSignedAttributes() != null;
        // A missing messageDigest is an error only when signed attributes exist. Without them, the
        // document hash is filled in later by calcularHashDocumento.
        if (messageDigest != null) {
            this.status.setHashDocumentoOriginal(messageDigest);
        } else if (temAtributosAssinados) {
            adicionarMensagem("erro.assinatura.atributo.obrigatorio.ausente.messageDigest", this.status, null,
                    StatusVerificacaoEnum.INVALIDO);
        }

        AlgoritmoHash hash;
        if ((hash = this.dados.getHashAlgorithm()) != null) {
            this.status.setAlgoritmoHash(hash);
        } else {
            adicionarMensagem("erro.assinatura.atributo.ausente.digestAlgOID", this.status, null,
                    StatusVerificacaoEnum.INVALIDO);
        }

        // The signature algorithm is stored without a null check, unlike the hash algorithm above.
        this.status.setAlgoritmoAssinatura(this.dados.getSignatureAlgorithm());
        // Without a certificate there is no public key, so no integrity check runs and no message
        // is added for it.
        if (this.dados.certificate != null) {
            this.verificarIntegridade();
        }
    }

    private void verificarIntegridade() {
        boolean ignorarVerificacao = false, digestDivergente = false, verificarAssinatura;
        // BouncyCastle verification runs only when no external digests were supplied and a
        // messageDigest exists. Otherwise only the fallback below applies.
        if ((verificarAssinatura = (this.context.externalDigests.isEmpty() && this.dados.getMessageDigest() != null))) {
            JcaSimpleSignerInfoVerifierBuilder builder = new JcaSimpleSignerInfoVerifierBuilder();
            try {
                if (!this.dados.signerInformation.verify(
                        builder.setProvider("BC").build(this.dados.certificate.getX509Certificate().getPublicKey())))
                    adicionarMensagem("erro.assinatura.invalida.nao.integra", this.status, null,
                            StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
            } catch (OperatorCreationException e) {
                // Errors building the verifier or about certificate validity do not fail the
                // signature; they route it to the fallback check instead.
                ignorarVerificacao = true;
            } catch (CMSSignerDigestMismatchException e) {
                adicionarMensagem("erro.assinatura.invalida.nao.integra.conteudo.alterado", this.status, e,
                        StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
                // A digest mismatch means the content changed, but the fallback still checks
                // whether the signed attributes themselves are intact.
                digestDivergente = true;
            } catch (CMSVerifierCertificateNotValidException e) {
                ignorarVerificacao = true;
            } catch (CMSException e) {
                // Only this CMS complaint, about an attribute found among unsigned ones, sends the
                // signature to the fallback. Any other CMSException marks the structure invalid
                // and skips it.
                if (e.getMessage().contains(" attribute MUST NOT be an unsigned attribute"))
                    ignorarVerificacao = true;
                else
                    adicionarMensagem("erro.assinatura.invalida.estrutura", this.status, e,
                            StatusVerificacaoEnum.INVALIDO);
            }
        }
        // Falls back to comparing the digest recovered from the raw signature value
        DigestInfo info;
        // A plain false from verify has already added a message, sets no flag, and is not
        // rechecked here.
        if (!verificarAssinatura || digestDivergente || ignorarVerificacao)
            if ((info = this.decifrarAssinatura()) != null) {
                // The hash algorithm is taken from the recovered DigestInfo. For ECDSA this is the
                // signer's digest algorithm ID.
                AlgoritmoHash hashAlgoritmo = AlgoritmoHash.getAlgoritmo(info.getAlgorithmId().getAlgorithm().getId());
                byte[] esperado = info.getDigest();
                // After a mismatch only the signed attributes are rehashed, because the content
                // change was already reported.
                if (digestDivergente) {
                    try {
                        this.compararHash(esperado,
                                X509Util.calcularHash(hashAlgoritmo, this.dados.signerInformation.getEncodedSignedAttributes()));
                    } catch (Exception e) {
                        adicionarMensagem("erro.assinatura.invalida.atributos.assinados", this.status, e,
                                StatusVerificacaoEnum.INVALIDO);
                    }
                } else {
                    this.verificarComHash(hashAlgoritmo, esperado);
                }
            }
    }

    // Decrypts the RSA signature value with the signer's public key to obtain its DigestInfo
    private DigestInfo decifrarAssinatura() {
        try {
            PublicKey chave = this.dados.certificate.getX509Certificate().getPublicKey();
            if (chave instanceof ECPublicKey) {
                // An ECDSA signature holds no digest to recover: the hash of the signed attributes is
                // returned when the signature verifies over it, else an empty digest that matches nothing.
                byte[] coberto = X509Util.calcularHash(AlgoritmoHash.getAlgoritmo(this.dados.signerInformation.getDigestAlgOID()), this.dados.signerInformation.getEncodedSignedAttributes());
                Signature ecdsa = Signature.getInstance("NONEwithECDSA", "BC");
                ecdsa.initVerify(chave);
                ecdsa.update(coberto);
                return new DigestInfo(this.dados.signerInformation.getDigestAlgorithmID(), ecdsa.verify(this.dados.signerInformation.getSignature()) ? coberto : new byte[0]);
            }
            // PKCS#1 v1.5 decryption should yield a DER DigestInfo. A wrong key or corrupted value
            // throws and lands in the final catch below.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
            cipher.init(Cipher.DECRYPT_MODE, chave);
            ASN1InputStream reader = new ASN1InputStream(cipher.doFinal(this.dados.signerInformation.getSignature()));
            DigestInfo digestInfo = new DigestInfo((ASN1Sequence)reader.readObject());
            reader.close();
            return digestInfo;
        } catch (InvalidKeyException e) {
            adicionarMensagem("erro.assinatura.invalida.parametro.verificacao.certificado", this.status, e,
                    StatusVerificacaoEnum.INVALIDO);
        } catch (NoSuchAlgorithmException e) {
            adicionarMensagem("erro.assinatura.invalida.parametro.verificacao.algoritmo", this.status, e,
                    StatusVerificacaoEnum.INVALIDO);
        } catch (NoSuchProviderException e) {
            adicionarMensagem("erro.assinatura.invalida.parametro.verificacao.provider", this.status, e,
                    StatusVerificacaoEnum.INVALIDO);
        } catch (Exception e) {
            adicionarMensagem("erro.assinatura.invalida.atributos.assinados", this.status, e,
                    StatusVerificacaoEnum.INVALIDO);
        }
        return null;
    }

    private void verificarComHash(AlgoritmoHash hash, byte[] esperado) {
        // The document hash is computed first so that calcularHashDocumento can fill the status
        // hash while it is still empty.
        byte[] hashDocumento = this.calcularHashDocumento(hash);
        // With a messageDigest, the recomputed document hash must equal it, and the recovered
        // digest must equal the hash of the signed attributes. Without one, the recovered digest
        // is compared to the document hash directly.
        if (this.dados.getMessageDigest() != null) {
            // The content comparison is skipped when verificar found no digest algorithm, leaving
            // the status algorithm null.
            if (this.status.getHashDocumentoOriginal() != null && this.status.getAlgoritmoHash() != null &&
                    !Arrays.equals(this.status.getHashDocumentoOriginal(), hashDocumento)) {
                adicionarMensagem("erro.assinatura.invalida.nao.integra.conteudo.alterado", this.status, null,
                        StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
            }
            try {
                this.compararHash(esperado,
                        X509Util.calcularHash(hash, this.dados.signerInformation.getEncodedSignedAttributes()));
            } catch (Exception e) {
                adicionarMensagem("erro.assinatura.invalida.atributos.assinados", this.status, e,
                        StatusVerificacaoEnum.INVALIDO);
            }
        } else {
            this.compararHash(esperado, hashDocumento);
        }
    }

    private byte[] calcularHashDocumento(AlgoritmoHash hash) {
        byte[] resultado = null;

        // A countersignature returns the precomputed documentDigest as is and never sets the
        // status hash.
        if (this.dados.countersigned) {
            return this.dados.documentDigest;
        } else if (this.context.contentFile != null) {
            try (InputStream inputStream = this.context.contentFile.getInputStream()) {
                resultado = X509Util.calcularHash(hash, inputStream);
            } catch (Exception e) {
                adicionarMensagem("erro.assinatura.invalida.nao.integra.conteudo.alterado", this.status, e,
                        StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
            }
        } else if ((resultado = this.context.externalDigests.get(hash)) == null) {
            adicionarMensagem("erro.assinatura.invalida.nao.integra.conteudo.alterado", this.status, null,
                    StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
        }

        // Only the first value is kept, so a messageDigest stored in verificar is not overwritten.
        if (this.status.getHashDocumentoOriginal() == null) {
            this.status.setHashDocumentoOriginal(resultado);
        }

        return resultado;
    }

    /**
     * A null document hash against a non-null expected digest is reported as not intact. Two nulls
     * compare equal under Arrays.equals.
     */
    private void compararHash(byte[] esperado, byte[] hashDocumento) {
        if (!Arrays.equals(hashDocumento, esperado)) {
            adicionarMensagem("erro.assinatura.invalida.nao.integra", this.status, null,
                    StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
        }
    }

}
