/*
 * Recomputes the data covered by an archive-timestamp-v2 token. It re-reads the original signed
 * file and feeds the parts of its SignedData to a digest in the token's algorithm. The
 * encapsulated content info, certificates and CRLs go first, each in the BER or DER form found in
 * the file. Selected SignerInfo fields follow, then the signer's unsigned attributes up to the
 * token under check. Failures become integrity errors on the timestamp status and yield null.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.x509.carimbo.Carimbo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.BERTaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cms.CMSSignedData;

/**
 * Calcula o hash protegido pelos carimbos de tempo a partir dos elementos da estrutura SignedData.
 */
public final class ArchiveTimestampV2Hash extends TimestampVerifier {
    
    /**
     * Construtor
     * 
     * @param status StatusAssinatura
     * @param signature CmsSignatureBuilder
     * @param signer SignerInfoWrapper
     * @param policy Politica
     * @param builder GerenciadorDeCadeiaELCR
     * @param verificationContext ContextoVerificacao
     */
    public ArchiveTimestampV2Hash(StatusAssinaturaAbstract status, CmsSignatureBuilder signature, SignerInfoWrapper signer,
            PoliticaAssinatura policy, GerenciadorDeCadeiaELCR builder, ContextoVerificacao verificationContext) {
        super(status, signature, signer, policy, builder, verificationContext);
    }

    @Override
    protected final String getAttributeOid() {
        return CadesOids.archiveTimeStampV2Oid.getId();
    }

    @Override
    protected final List<Object> getAttributes() {
        return signerData.getTimeStamps(CadesOids.archiveTimeStampV2Oid);
    }

    @Override
    protected final byte[] calculateHash(StatusCarimbo status) {
        // A status without a parsed timestamp yields null and adds no status.
        return (status.getCarimbo()!= null)? calculateContentHash(status) : null;
    }

    /**
     * Obtém o hash atribuido ao carimbo indicado.
     * 
     * @param status StatusCarimbo
     * @return byte[]
     */
    private byte[] calculateContentHash(StatusCarimbo status) {
        InputStream signedContentStream = null;
        try{
            // Start hash calculation
            MessageDigest digester = MessageDigest.getInstance(
                    status.getCarimbo().getTSTInfo().getAlgoritmoHash().toString(), "BC");
            // The original file is parsed, not the rebuilt signature, so the encodings inspected
            // below are the ones actually stored.
            signedContentStream = signatureData.originalFile.getInputStream();
            CMSSignedData signedData = new CMSSignedData(signedContentStream);
            ASN1Sequence signedDataSequence = (ASN1Sequence) signedData.toASN1Structure().getContent();
            SignedData signedDataContent = SignedData.getInstance(signedDataSequence);
            
            // EncapsulatedContentInfo
            if (signedDataSequence.getObjectAt(2) instanceof BERSequence){
                // Position 2 of the SignedData sequence holds the encapsulated content info. When
                // it was stored as a BER sequence, it is fed in its default encoding instead of
                // DER.
                digester.update(signedDataContent.getEncapContentInfo().getEncoded());
            }else{
                digester.update(signedDataContent.getEncapContentInfo().getEncoded("DER"));
                // With a DER content info and content that is not embedded, the detached content
                // bytes are fed right after the content info.
                if (!signatureData.contentEmbedded){
                    feedContent(digester);
                }
            }
    
            // CertificateSet
            ASN1Set certificateSet = signedDataContent.getCertificates();
            if (certificateSet != null){
                // The implicit tag 0 wrapper follows the stored form: BER when the element at
                // position 3 is BER-tagged, DER otherwise.
                if (signedDataSequence.getObjectAt(3) instanceof BERTaggedObject){
                    digester.update(new BERTaggedObject(false, 0, certificateSet).getEncoded());
                }else{
                    digester.update(new DERTaggedObject(false, 0, certificateSet).getEncoded("DER"));
                }
            }
    
            // CRLSet
            ASN1Set crlSet = signedDataContent.getCRLs();
            if (crlSet != null){
                // CRLs use implicit tag 1, with the same BER or DER choice based on the element at
                // position 4.
                if (signedDataSequence.getObjectAt(4) instanceof BERTaggedObject){
                    digester.update(new BERTaggedObject(false, 1, crlSet).getEncoded());
                }else{
                    digester.update(new DERTaggedObject(false, 1, crlSet).getEncoded("DER"));
                }
            }
    
            // SignerInfos
            SignerInfo signerInfo = signerData.signerInformation.toASN1Structure();
            // Here the SignerInfo fields are fed in their default encoding, not through the
            // explicit DER calls of the v3 calculation. Signed attributes again take implicit tag
            // 0.
            digester.update(signerInfo.getVersion().getEncoded());
            digester.update(signerInfo.getSID().getEncoded());
            digester.update(signerInfo.getDigestAlgorithm().getEncoded());
            digester.update(new DERTaggedObject(false, 0, signerInfo.getAuthenticatedAttributes()).getEncoded());
            digester.update(signerInfo.getDigestEncryptionAlgorithm().getEncoded());
            digester.update(signerInfo.getEncryptedDigest().getEncoded());
            
            // Unsigned Attributes
            ASN1Set unsignedAttributes = signerInfo.getUnauthenticatedAttributes();
            // Unsigned attributes are walked in stored order, and non-v2 attributes are always
            // fed. A v2 timestamp is fed only until the token under check is reached; the token
            // itself and every later v2 token are skipped. Tokens are matched by equal message
            // imprints. Example: for A(v2), R, B(v2), X checked against B, the attributes fed are
            // A, R and X.
            boolean currentReached = false;
            for(int i = 0; i < unsignedAttributes.size(); i++){
                Attribute attribute = Attribute.getInstance(unsignedAttributes.getObjectAt(i));
                ASN1ObjectIdentifier oid = attribute.getAttrType();
                if (oid.equals(CadesOids.archiveTimeStampV2Oid)){
                    ASN1Encodable attValue = attribute.getAttrValues().getObjectAt(0);
                    byte[] timestampTokenBytes = null;
                    // Only a sequence or a ContentInfo value is encoded. Any other value leaves
                    // the bytes null, so constructing the ByteArrayInputStream fails and the catch
                    // records an error.
                    if (attValue instanceof org.bouncycastle.asn1.ASN1Sequence || attValue instanceof ContentInfo){
                        timestampTokenBytes = ((ASN1Object) attValue).getEncoded("DER");
                    }
                    Carimbo timestamp = new Carimbo(new ByteArrayInputStream(timestampTokenBytes));
                    // The attribute is fed when it comes before the timestamp under check
                    Carimbo otherTimestamp = status.getCarimbo();
                    if(Arrays.equals(timestamp.getTSTInfo().getHash(), otherTimestamp.getTSTInfo().getHash())){
                        currentReached = true;
                    }else if(!currentReached){
                        digester.update(attribute.getEncoded("DER"));
                    }
                }else{
                    digester.update(attribute.getEncoded("DER"));
                }
            }
            signedContentStream.close();
            return digester.digest();
        }catch(Exception e){
            // The error goes on the timestamp status as an integrity error. The finally block
            // closes the stream and the method returns null.
            addStatus("erro.carimbo.calcular.hash.conteudo", status, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
        }finally{
            if (signedContentStream != null){
                try{
                    signedContentStream.close();
                }catch(IOException e){
                }
            }
        }
        return null;
    }


    /**
     * Feed ContentInfo referenced content to message digester
     *
     * @param digester MessageDigest
     * @throws IOException IOException
     */
    private void feedContent(MessageDigest digester) throws IOException{
        // The content is read until the end of the stream; only the bytes actually read are fed.
        InputStream contentStream = signatureData.contentFile.getInputStream();
        // Blocks hold at most 8192 bytes.
        byte[] block = new byte[8192];
        int bytesRead;
        while((bytesRead = contentStream.read(block, 0, block.length)) != -1){
            digester.update(block, 0, bytesRead);
        }
        contentStream.close();
    }
}
