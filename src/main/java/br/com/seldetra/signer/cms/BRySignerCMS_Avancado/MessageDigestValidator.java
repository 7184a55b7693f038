package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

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
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Classe responsável por verificar o conteúdo de uma assinatura CAdES.
 *
 */
public final class MessageDigestValidator extends AbstractAttributeVerifier {

    /**
     * Cria o verificador da assinatura.
     * @param status status parcial da assinatura a ser verificada.
     * @param builder builder da assinatura a ser verificada.
     * @param info informação do assinante a ser verificado.
     * @param politica política da assinatura a ser verificada.
     */
    public MessageDigestValidator(StatusAssinaturaAbstract status, CmsSignatureBuilder builder,
            SignerInfoWrapper info, PoliticaAssinatura politica) {

        super(status, builder, info,politica);
    }

    @Override
    public final void execute() {

        byte[] digest;
        AlgoritmoHash algoritmo;
        // Signed attributes make the messageDigest attribute mandatory.
        boolean constaAtributosAssinados = this.signerData.signerInformation.getSignedAttributes() != null;
        if ((digest = this.signerData.getMessageDigest()) != null) {
            // This value takes precedence: computeDocumentHash only fills the hash when it is
            // still null. verifyDigest then compares it with the recomputed document hash.
            this.status.setHashDocumentoOriginal(digest);
        }else if (constaAtributosAssinados){//Atributo obrigatório somente se houver atributos assinados está ausente.
            addStatus("erro.assinatura.atributo.obrigatorio.ausente.messageDigest", this.status, null, StatusVerificacaoEnum.INVALIDO);
        }

        // Obtém o algoritmo de hash da assinatura.
        if ((algoritmo = this.signerData.getHashAlgorithm()) != null) {
            // A missing digest algorithm marks the signature invalid, but verification goes on.
            this.status.setAlgoritmoHash(algoritmo);
        }else{ //Atributo obrigatório, está ausente
            addStatus("erro.assinatura.atributo.ausente.digestAlgOID", this.status, null, StatusVerificacaoEnum.INVALIDO);
        }

        // Obtém o algoritmo de assinatura digital utilizado na construção da assinatura
        this.status.setAlgoritmoAssinatura(this.signerData.getSignatureAlgorithm());

        // Without the signer certificate no cryptographic check runs. Only the attribute messages
        // above are recorded.
        if (this.signerData.certificate != null) {
            verifySignature();
        }
    }

    /**
     * Método responsável por verificar a violação de integridade da assinatura CMS.
     */
    private void verifySignature() {

        // The first flag makes integrity be rechecked from the decrypted digest. The second
        // restricts that recheck to the signed attributes, because a content mismatch was already
        // reported.
        boolean alertaProblemaProtecaoIntegridade = false, alertaInformacoesAdicionaisModificadas = false;

        // Verifica o valor do hash do documento assinado através dos dados da
        // assinatura.
        if (this.signatureData.externalDigests.isEmpty() && this.signerData.getMessageDigest() != null) {

            // BouncyCastle verification runs only when no external digest values were supplied and
            // messageDigest is present. Every other case goes straight to the decrypted-digest
            // path below.
            JcaSimpleSignerInfoVerifierBuilder verifierBuilder = new JcaSimpleSignerInfoVerifierBuilder();
            try {
                if (!this.signerData.signerInformation.verify(
                        verifierBuilder.setProvider(BouncyCastleProvider.PROVIDER_NAME).build(this.signerData.certificate.getX509Certificate().getPublicKey())
                )) {// Se a assinatura não foi verificada, então
                    // acrescenta uma mensagem de erro
                    // referente à falha de integridade da
                    // assinatura
                    addStatus("erro.assinatura.invalida.nao.integra", this.status, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
                }
            }catch (OperatorCreationException e) {
                /**
                 * A integridade passa a ser verificada pelo digest decriptado
                 * da assinatura.
                 */
                alertaProblemaProtecaoIntegridade = true;
            } catch (CMSSignerDigestMismatchException e) {
                /**
                 * O content digest não confere. Além da mensagem de erro, o
                 * digest encapsulado na assinatura é comparado com o hash dos
                 * atributos assinados.
                 */
                alertaInformacoesAdicionaisModificadas = true;
                addStatus("erro.assinatura.invalida.nao.integra.conteudo.alterado", this.status, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
            } catch (CMSVerifierCertificateNotValidException e) {
                /**
                 * Mesmo tratamento de OperatorCreationException.
                 */
                alertaProblemaProtecaoIntegridade = true;
            } catch (CMSException e) {
                /**
                 * Atributos que não podem ser não assinados levam à verificação
                 * pelo digest decriptado; as demais falhas indicam estrutura
                 * inválida.
                 */
                if (e.getMessage().contains(" attribute MUST NOT be an unsigned attribute")){
                    // This depends on the exception's message text. If the wording differs, the
                    // case falls through to the structure error.
                    alertaProblemaProtecaoIntegridade = true;
                }else{
                    addStatus("erro.assinatura.invalida.estrutura",
                            this.status, e, StatusVerificacaoEnum.INVALIDO);
                }
            }
        }

        if (!(this.signatureData.externalDigests.isEmpty() && this.signerData.getMessageDigest() != null)
                || alertaInformacoesAdicionaisModificadas
                || alertaProblemaProtecaoIntegridade) {

            // The fallback runs when the BouncyCastle check was skipped or one of the flags was
            // set. A null return means an error was already recorded.
            DigestInfo digestInfo = decryptSignatureDigest();

            if (digestInfo != null) {

                // The algorithm comes from the DigestInfo inside the signature, not from the
                // SignerInfo's digestAlgorithm field.
                AlgoritmoHash algoritmo = AlgoritmoHash.getAlgoritmo(digestInfo.getAlgorithmId().getAlgorithm().getId());
                byte[] digestEncrypted = digestInfo.getDigest();
                if (alertaInformacoesAdicionaisModificadas) {
                    try {
                        // The content is already known to differ, so only the signed attributes
                        // are checked, by hashing their DER encoding.
                        compareDigests(digestEncrypted, X509Util.calcularHash(algoritmo, this.signerData.signerInformation.getEncodedSignedAttributes()));
                    } catch (Exception e) {
                        addStatus("erro.assinatura.invalida.atributos.assinados",
                                this.status, e, StatusVerificacaoEnum.INVALIDO);
                    }
                } else {
                    verifyDigest(algoritmo, digestEncrypted);
                }
            }
        }
    }

    /**
     * Decripta a assinatura com a chave pública do certificado e obtém o digest encapsulado.
     * @return o digest encapsulado na assinatura, ou null em caso de erro.
     */
    private DigestInfo decryptSignatureDigest() {

        try {
            PublicKey chave = this.signerData.certificate.getX509Certificate().getPublicKey();
            byte[] sig = this.signerData.signerInformation.getSignature();
            if (chave instanceof ECPublicKey) {
                // An ECDSA signature holds no digest to recover: the hash of the signed attributes is
                // returned when the signature verifies over it, else an empty digest that matches nothing.
                byte[] coberto = X509Util.calcularHash(AlgoritmoHash.getAlgoritmo(this.signerData.signerInformation.getDigestAlgOID()), this.signerData.signerInformation.getEncodedSignedAttributes());
                Signature ecdsa = Signature.getInstance("NONEwithECDSA", BouncyCastleProvider.PROVIDER_NAME);
                ecdsa.initVerify(chave);
                ecdsa.update(coberto);
                return new DigestInfo(this.signerData.signerInformation.getDigestAlgorithmID(), ecdsa.verify(sig) ? coberto : new byte[0]);
            }

            // Decripta a assinatura e decodifica o DigestInfo resultante
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", BouncyCastleProvider.PROVIDER_NAME);
            // The public key recovers a PKCS#1 v1.5 DigestInfo. A key this RSA cipher cannot use
            // ends in InvalidKeyException and is reported.
            cipher.init(Cipher.DECRYPT_MODE, chave);
            byte[] plain = cipher.doFinal(sig);

            ASN1InputStream asnInput = new ASN1InputStream(plain);
            // If the decrypted bytes are not a sequence, the ClassCastException reaches the
            // generic catch.
            DigestInfo digestInfo  = new DigestInfo((ASN1Sequence) asnInput.readObject());
            asnInput.close();
            return digestInfo;
        } catch (InvalidKeyException e) {
            addStatus("erro.assinatura.invalida.parametro.verificacao.certificado", this.status, e, StatusVerificacaoEnum.INVALIDO);
        } catch (NoSuchAlgorithmException e) {
            addStatus("erro.assinatura.invalida.parametro.verificacao.algoritmo", this.status, e, StatusVerificacaoEnum.INVALIDO);
        } catch (NoSuchProviderException e) {
            addStatus("erro.assinatura.invalida.parametro.verificacao.provider", this.status, e, StatusVerificacaoEnum.INVALIDO);
        } catch (Exception e) {
            addStatus("erro.assinatura.invalida.atributos.assinados", this.status, e, StatusVerificacaoEnum.INVALIDO);
        }
        // Null is returned only after a message has been added.
        return null;
    }

    /**
     *
     * Verifica o valor do hash do documento assinado através do digest
     * encriptado encapsulado na assinatura.
     *
     * @param algoritmo algoritmo a ser utilizado para realizar a verificação.
     * @param digest digest de verificação do valor do hash.
     */
    private void verifyDigest(AlgoritmoHash algoritmo, byte[] digest) {

        // Obtém o hash do documento original
        byte[] documento = computeDocumentHash(algoritmo);

        /**
         * Com o atributo messageDigest presente, compara o hash do documento
         * e o digest com o hash dos atributos assinados.
         */
        if (this.signerData.getMessageDigest() != null) {
            // Here the stored hash came from the messageDigest attribute and must equal the
            // recomputed document hash. A null recomputed hash also counts as a mismatch.
            if (this.status.getHashDocumentoOriginal() != null && this.status.getAlgoritmoHash() != null){
                if(!Arrays.equals(this.status.getHashDocumentoOriginal(), documento)){
                    addStatus("erro.assinatura.invalida.nao.integra.conteudo.alterado", this.status, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
                }
            }
            try {
                // With signed attributes, the signature covers the hash of their encoding, not the
                // document hash.
                compareDigests(digest, X509Util.calcularHash(algoritmo, this.signerData.signerInformation.getEncodedSignedAttributes()));
            } catch (Exception e) {
                addStatus("erro.assinatura.invalida.atributos.assinados", this.status, e, StatusVerificacaoEnum.INVALIDO);
            }
        } else {
            // Compara o hash encapsulado na assinatura com o hash gerado do documento
            compareDigests(digest, documento);
        }
    }

    /**
     * Calcula o hash do documento assinado através do algoritmo especificado.
     * @param algoritmo algoritmo de hash a ser utilizado.
     * @return O hash do documento.
     */
    private byte[] computeDocumentHash(AlgoritmoHash algoritmo) {

        InputStream inputStream;
        byte[] hash = null;
        // For a counter-signature, extraData is returned as the hash and is never hashed. The
        // algoritmo argument has no effect.
        if (this.signerData.counterSignature) {
            return this.signerData.extraData;
        }else if (this.signatureData.contentFile != null) {
            try {
                inputStream = this.signatureData.contentFile.getInputStream();
                try {
                    hash = X509Util.calcularHash(algoritmo, inputStream);
                } finally {
                    inputStream.close();
                }
            } catch (Exception e) {
                addStatus("erro.assinatura.invalida.nao.integra.conteudo.alterado", this.status, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
            }
        } else {
            // For detached content, the caller supplies digests keyed by algorithm. A missing
            // digest for this algorithm is an integrity failure.
            hash = this.signatureData.externalDigests.get(algoritmo);
            if (hash == null) {
                addStatus("erro.assinatura.invalida.nao.integra.conteudo.alterado", this.status, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
            }
        }
        if (this.status.getHashDocumentoOriginal() == null) {
            // This only fills the hash when the messageDigest attribute did not set it earlier.
            this.status.setHashDocumentoOriginal(hash);
        }
        return hash;
    }

    /**
     * Compara o digest encapsulado na assinatura com o digest calculado.
     * Se forem diferentes, o status fica INVALIDO_NAO_INTEGRO.
     *
     * @param digestEncriptado digest extraído da assinatura.
     * @param digestCalculado digest calculado para comparação.
     */
    private void compareDigests(byte[] digestEncriptado, byte[] digestCalculado) {

        boolean valido = true;
        // Byte-by-byte comparison, so any difference in length or content fails integrity.
        if (!Arrays.equals(digestCalculado, digestEncriptado)) {
            valido = false;
        }
        if (!valido) {
            addStatus("erro.assinatura.invalida.nao.integra",
                    this.status, null, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
        }
    }
}
