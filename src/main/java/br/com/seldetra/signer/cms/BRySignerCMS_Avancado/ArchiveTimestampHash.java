/*
 * Recomputes the data that an archive-timestamp-v3 token covers, so that the token can be checked
 * against it. calculateHash passes each timestamp status to calculateArchiveHash. That method
 * feeds a digest, in the token's own hash algorithm, with the encoded data OID, the content
 * digest, selected SignerInfo fields and a rebuilt ATSHashIndex. The index is rebuilt by matching
 * hashes of the signature's certificates and CRLs, and of the signer's unsigned attributes,
 * against the hex hashes listed in the token's index, so each slot keeps the order the token
 * gives. Failures are recorded as statuses and are not thrown.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.comuns.status.StatusAssinaturaAbstract;
import br.com.seldetra.comuns.status.StatusCarimbo;
import br.com.seldetra.comuns.status.enums.StatusVerificacaoEnum;
import br.com.seldetra.signer.base.politica.PoliticaAssinatura;
import br.com.seldetra.signer.base.util.GerenciadorDeCadeiaELCR;
import br.com.seldetra.signer.base.verificacao.atributos.ContextoVerificacao;
import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.SignerInformation;

/**
 * Calcula o hash protegido pelos carimbos de arquivamento, usando o ATSHashIndex do carimbo.
 */
public final class ArchiveTimestampHash extends TimestampVerifier{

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
    public ArchiveTimestampHash(StatusAssinaturaAbstract status, CmsSignatureBuilder signature, SignerInfoWrapper signer,
            PoliticaAssinatura policy, GerenciadorDeCadeiaELCR builder, ContextoVerificacao verificationContext) {
        // All six arguments go straight to the superclass; this class keeps no fields of its own.
        super(status, signature, signer, policy, builder, verificationContext);
    }

    @Override
    protected final String getAttributeOid() {
        // The handled attribute is identified by the archive-timestamp-v3 OID in dotted string
        // form.
        return CadesOids.archiveTimeStampV3Oid.getId();
    }

    @Override
    protected final List<Object> getAttributes() {
        // Uses the same v3 OID as getAttributeOid, so the tokens collected match the identifier
        // reported.
        return signerData.getTimeStamps(CadesOids.archiveTimeStampV3Oid);
    }

    @Override
    protected final byte[] calculateHash(StatusCarimbo status) {
        // A status without a parsed timestamp yields null, with no digest work and no status
        // added.
        return (status.getCarimbo() != null) ? calculateArchiveHash(status) : null;
}

    /**
     * Calcula o hash protegido pelo carimbo de arquivamento indicado.
     * 
     * @param status StatusCarimbo
     * @return byte[]: <b>null</b> -> Em caso de inconsistencia;
     */
    private byte[] calculateArchiveHash(StatusCarimbo status) {
        try{
            // The digest uses the algorithm named in the timestamp's TSTInfo through the
            // BouncyCastle provider, so the result is in the same algorithm the token records. An
            // unknown algorithm or a missing provider ends in the catch below.
            MessageDigest calculator = MessageDigest.getInstance(
                    status.getCarimbo().getTSTInfo().getAlgoritmoHash().toString(), "BC");
            // The DER-encoded data content-type OID goes in first. The order of every update below
            // is fixed, and reordering them changes the digest.
            calculator.update(CadesOids.data.getEncoded("DER"));

            // DIGEST
            if (this.signatureData.externalDigests.get(this.status.getAlgoritmoHash()) != null){
                // When a precomputed digest exists for the signature's hash algorithm, that digest
                // is fed as it is and the content is not read.
                calculator.update(this.signatureData.externalDigests.get(this.status.getAlgoritmoHash()));
            }else{
                // Otherwise the detached content is hashed with the signature's algorithm, not the
                // timestamp's, and only that digest is fed. Try-with-resources closes the stream.
                try (InputStream signedContentStream = this.signatureData.contentFile.getInputStream()) {
                    calculator.update(X509Util.calcularHash(this.status.getAlgoritmoHash(), signedContentStream));
                }
            }
            
            // The ATSHashIndex is read from the timestamp's own SignerInformation, where it sits
            // as an unsigned attribute.
            SignerInformation carimboSignerInfo = status.getCarimbo().getSignerInformation();

            // SIGNER INFO
            SignerInfo signerInfo = signerData.signerInformation.toASN1Structure();
            // The SignerInfo fields are fed one at a time in DER rather than as a whole
            // SignerInfo. This leaves the unsigned attributes out here; they enter only through
            // the rebuilt index.
            calculator.update(signerInfo.getVersion().getEncoded("DER"));
            calculator.update(signerInfo.getSID().getEncoded("DER"));
            calculator.update(signerInfo.getDigestAlgorithm().getEncoded("DER"));
            // Signed attributes are wrapped in an implicit context tag 0 before encoding, which is
            // the form they take inside a SignerInfo.
            calculator.update(new DERTaggedObject(false, 0, signerInfo.getAuthenticatedAttributes()).getEncoded("DER"));
            calculator.update(signerInfo.getDigestEncryptionAlgorithm().getEncoded("DER"));
            calculator.update(signerInfo.getEncryptedDigest().getEncoded("DER"));
            
            // Archive-Timestamp Attributes
            Attribute archiveOtherTimeStamp = carimboSignerInfo.getUnsignedAttributes().get(CadesOids.atsHashIndexOid);
            
            // The lookup falls back through three OIDs: the plain index, then V2, then V3. Only
            // reaching the V3 lookup sets isArchiveV3, which decides how unsigned attributes are
            // hashed below.
            if (archiveOtherTimeStamp == null){
                // Tenta resgatar pelo atributo alternativo
                archiveOtherTimeStamp = carimboSignerInfo.getUnsignedAttributes().get(CadesOids.atsHashIndexV2Oid);
            }
            
            ASN1Encodable attributeValues = null;
            boolean isArchiveV3 = false;
            if (archiveOtherTimeStamp == null){
                // Tenta resgatar pelo atributo ATS-HashIndex-V3
                archiveOtherTimeStamp = carimboSignerInfo.getUnsignedAttributes().get(CadesOids.atsHashIndexV3Oid);
                isArchiveV3 = true;
            }
            
            byte[] archiveTimeStamp;
            // With no index attribute at all, no index bytes are fed. The error is added to the
            // signature status, but the digest still completes and is returned.
            if (archiveOtherTimeStamp == null){
                archiveTimeStamp = null;
                addStatus("erro.carimbo.atributo.obrigatorio.ausente.atsHashIndex", this.status, null, StatusVerificacaoEnum.INVALIDO);
            }else{
                // Only the first value of the attribute is read.
                attributeValues = archiveOtherTimeStamp.getAttrValues().getObjectAt(0);
                
                HashIndexV3 atsHashIndex;
                // The value becomes a HashIndexV3 in one of three ways. It is used directly if it
                // already has that type, or parsed if it is a sequence. Any other type throws an
                // IllegalArgumentException, which the catch turns into an integrity error.
                if (attributeValues == null){
                    atsHashIndex = null;
                }else if ((Object) attributeValues instanceof HashIndexV3){
                    atsHashIndex = (HashIndexV3) (Object) attributeValues;
                }else if (attributeValues instanceof ASN1Sequence){
                    atsHashIndex = new HashIndexV3((ASN1Sequence) attributeValues);
                }else{
                    throw new IllegalArgumentException("unknown object in 'ATSHashIndexV3' factory : "
                            + ((Object) attributeValues).getClass().getName() + ".");
                }
                
                ASN1EncodableVector hashIndexSequence = new ASN1EncodableVector();
                // The algorithm identifier enters the rebuilt index only when the token's index
                // named one. In that case the three hash lists below fall back to SHA-256.
                if (atsHashIndex.hashAlgorithm != null){
                    hashIndexSequence.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier(atsHashIndex.hashAlgorithm.getOid())));
                }
                // After the optional algorithm, the three lists follow in a fixed order:
                // certificates, CRLs, then unsigned attributes.
                hashIndexSequence.add(certificateHashes(atsHashIndex));
                hashIndexSequence.add(crlHashes(atsHashIndex));
                hashIndexSequence.add(unsignedAttributeHashes(atsHashIndex, isArchiveV3, signerInfo));
                
                // The index is re-encoded in DER under the V3 OID, whichever OID it was found
                // under. Only the encoded attribute value is fed, not the attribute wrapper.
                ASN1Encodable atsHashIndexEncodable = new DERSequence(hashIndexSequence);
                archiveTimeStamp = new Attribute(CadesOids.atsHashIndexV3Oid, new DERSet(atsHashIndexEncodable))
                    .getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded("DER");
            }
            
            // The value is null only when no index attribute was found.
            if(archiveTimeStamp != null){
                calculator.update(archiveTimeStamp);
            }
            // FIM - Archive-Timestamp Attributes
            return calculator.digest();
        }catch (Exception e){
            // Any failure is recorded on the timestamp status as an integrity error and null is
            // returned. This includes an unknown algorithm, an unreadable content stream and an
            // unexpected index type.
            addStatus("erro.carimbo.calcular.hash.conteudo", status, e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
            return null;
        }
    }
    
    /**
     * Monta o ATSHashIndex codificado a partir dos atributos não assinados do carimbo.
     * 
     * @param signerInformation SignerInformation
     * @param signerInfo SignerInfo
     * @return byte[]
     * @throws Exception Exception
     */
    private byte[] buildUnsignedAttribute(SignerInformation  signerInformation, SignerInfo signerInfo) throws Exception{
        // This uses the same three-step OID fallback as calculateArchiveHash. Here, however, a
        // missing index adds the error and returns null right away.
        Attribute archiveOtherTimeStamp = signerInformation.getUnsignedAttributes().get(CadesOids.atsHashIndexOid);
        
        if (archiveOtherTimeStamp == null){
            // Tenta resgatar pelo atributo alternativo
            archiveOtherTimeStamp = signerInformation.getUnsignedAttributes().get(CadesOids.atsHashIndexV2Oid);
        }
        
        ASN1Encodable attributeValues = null;
        boolean isArchiveV3 = false;
        if (archiveOtherTimeStamp == null){
            // Tenta resgatar pelo atributo ATS-HashIndex-V3
            archiveOtherTimeStamp = signerInformation.getUnsignedAttributes().get(CadesOids.atsHashIndexV3Oid);
            isArchiveV3 = true;
        }
        
        if (archiveOtherTimeStamp == null){
            addStatus("erro.carimbo.atributo.obrigatorio.ausente.atsHashIndex", status, null, StatusVerificacaoEnum.INVALIDO);
            return null;
        }
        
        attributeValues = archiveOtherTimeStamp.getAttrValues().getObjectAt(0);
        
        HashIndexV3 atsHashIndex;
        if (attributeValues == null){
            atsHashIndex = null;
        }else if ((Object) attributeValues instanceof HashIndexV3){
            atsHashIndex = (HashIndexV3) (Object) attributeValues;
        }else if (attributeValues instanceof ASN1Sequence){
            atsHashIndex = new HashIndexV3((ASN1Sequence) attributeValues);
        }else{
            throw new IllegalArgumentException("unknown object in 'ATSHashIndexV3' factory : "
                    + ((Object) attributeValues).getClass().getName() + ".");
        }
        
        ASN1EncodableVector hashIndexSequence = new ASN1EncodableVector();
        if (atsHashIndex.hashAlgorithm != null){
            hashIndexSequence.add(new AlgorithmIdentifier(new ASN1ObjectIdentifier(atsHashIndex.hashAlgorithm.getOid())));
        }
        hashIndexSequence.add(certificateHashes(atsHashIndex));
        hashIndexSequence.add(crlHashes(atsHashIndex));
        hashIndexSequence.add(unsignedAttributeHashes(atsHashIndex, isArchiveV3, signerInfo));
        
        ASN1Encodable atsHashIndexEncodable = new DERSequence(hashIndexSequence);
        // The returned bytes are built the same way as the index bytes that calculateArchiveHash
        // feeds to its digest.
        return new Attribute(CadesOids.atsHashIndexV3Oid, new DERSet(atsHashIndexEncodable))
            .getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded("DER");
    }

    /**
     * Hash da 'certificateHashes' do ATSHashIndex;
     * 
     * @return ASN1Encodable;
     * @throws Exception Exception;
     */
    private ASN1Encodable certificateHashes(HashIndexV3 atsHashIndex) throws Exception {
        // The result has one slot for each hash listed in the token's index, in the same order. A
        // certificate of the signature fills the slot whose hex string equals its hash. Example:
        // the index lists A then B, and the certificates hash to B and C. Slot 1 receives B, C is
        // dropped, and slot 0 keeps no calculated hash.
        final AlgoritmoHash algoritmoHash = (atsHashIndex.hashAlgorithm != null)? atsHashIndex.hashAlgorithm : AlgoritmoHash.SHA256;
        ASN1EncodableVector hashes = new ASN1EncodableVector();
        
        // The certificate set comes from the signature builder, so only certificates it holds can
        // fill slots.
        ASN1Set certificateSet = this.signatureData.buildCertificatesSet();
        
        List<byte[]> respondentHashes = new ArrayList<byte[]>();
        // The list is prefilled so that set() can place each match at its index position. The
        // result therefore always has exactly as many entries as the token's list.
        for(int i = 0; i < atsHashIndex.certificateHashes.size(); i++){
            respondentHashes.add(null);
        }
        
        String encodedCalculatedHash;
        for(int i = 0; i < certificateSet.size(); i++){
            byte[] calculatedHash = 
                X509Util.calcularHash(algoritmoHash, certificateSet.getObjectAt(i).toASN1Primitive().getEncoded("DER"));

            encodedCalculatedHash = X509Util.toHexString(calculatedHash);
            // Matching is by hex string, so the listed strings must use the same format
            // toHexString produces. If the list has duplicate entries, indexOf fills only the
            // first of them.
            if (atsHashIndex.certificateHashes.contains(encodedCalculatedHash)){
                respondentHashes.set(atsHashIndex.certificateHashes.indexOf(encodedCalculatedHash), calculatedHash);
            }
        }
        
        for(int i = 0; i < respondentHashes.size(); i++){
            // The octet strings carry the raw calculated bytes, not the hex form used for
            // matching.
            hashes.add(new DEROctetString(respondentHashes.get(i)));
        }
        
        return new DERSequence(hashes);
    }

    /**
     * Hash da 'crlHashes' do ATSHashIndex;
     * 
     * @return ASN1Encodable;
     * @throws Exception Exception;
     */
    private ASN1Encodable crlHashes(HashIndexV3 atsHashIndex) throws Exception {
        // Uses the same slot matching as certificateHashes, over the CRL set built with false. The
        // index's crlHashes list fixes the length and order.
        final AlgoritmoHash algoritmoHash = (atsHashIndex.hashAlgorithm != null)? atsHashIndex.hashAlgorithm : AlgoritmoHash.SHA256;
        ASN1EncodableVector hashes = new ASN1EncodableVector();
        
        ASN1Set crlSet = this.signatureData.buildCrlsSet(false);
        
        List<byte[]> respondentHashes = new ArrayList<byte[]>();
        for(int i = 0; i < atsHashIndex.crlHashes.size(); i++){
            respondentHashes.add(null);
        }
        
        String encodedCalculatedHash;
        for(int i = 0; i < crlSet.size(); i++){
            byte[] calculatedHash = 
                X509Util.calcularHash(algoritmoHash, crlSet.getObjectAt(i).toASN1Primitive().getEncoded("DER"));
            encodedCalculatedHash = X509Util.toHexString(calculatedHash);
            if (atsHashIndex.crlHashes.contains(encodedCalculatedHash)){
                respondentHashes.set(atsHashIndex.crlHashes.indexOf(encodedCalculatedHash), calculatedHash);
            }
        }
        
        for(int i = 0; i < respondentHashes.size(); i++){
            hashes.add(new DEROctetString(respondentHashes.get(i)));
        }
        
        return new DERSequence(hashes);
    }

    /**
     * Hash das 'unsignedAttributes' do ATSHashIndex;
     * 
     * @return ASN1Encodable;
     * @throws Exception Exception;
     */
    private static ASN1Encodable unsignedAttributeHashes(HashIndexV3 atsHashIndex, boolean isArchiveV3, SignerInfo signerInformation)
            throws Exception{
        // Hashes the signer's unsigned attributes, not the timestamp's, against the index's
        // unsignedAttributeHashes list. Slots are filled the same way as for certificates and
        // CRLs.
        final AlgoritmoHash algoritmoHash = (atsHashIndex.hashAlgorithm != null)? atsHashIndex.hashAlgorithm : AlgoritmoHash.SHA256;
        ASN1EncodableVector hashes = new ASN1EncodableVector();
        
        ASN1Set unsignedAttributes = signerInformation.getUnauthenticatedAttributes();
        
        List<byte[]> respondentHashes = new ArrayList<byte[]>();
        for(int i = 0; i < atsHashIndex.unsignedAttributeHashes.size(); i++){
            respondentHashes.add(null);
        }
        
        String encodedCalculatedHash;
        // With a V3 index, each attribute is hashed as its DER type followed by its first value
        // only, so other values of that attribute are not covered. Each call to digest() resets
        // altDigester, so every attribute starts fresh.
        if (isArchiveV3){
            // Archive-Timestamp v3: hash of attribute type and first value
            MessageDigest altDigester = MessageDigest.getInstance(algoritmoHash.toString(), "BC");
            for(int i = 0; i < unsignedAttributes.size(); i++){
                Attribute archiveTimeStampAttribute = Attribute.getInstance(unsignedAttributes.getObjectAt(i));
                altDigester.update(archiveTimeStampAttribute.getAttrType().getEncoded("DER"));
                altDigester.update(archiveTimeStampAttribute.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded("DER"));

                byte[] calculatedHash = altDigester.digest();
                encodedCalculatedHash = X509Util.toHexString(calculatedHash);
                if (atsHashIndex.unsignedAttributeHashes.contains(encodedCalculatedHash)){
                    respondentHashes.set(atsHashIndex.unsignedAttributeHashes.indexOf(encodedCalculatedHash), calculatedHash);
                }
            }
        }else{
            // Archive-Timestamp: hash of the whole attribute
            for(int i = 0; i < unsignedAttributes.size(); i++){
                Attribute archiveTimeStampAttribute = Attribute.getInstance(unsignedAttributes.getObjectAt(i));
                
                // The older index forms hash the whole DER attribute, including its type and all
                // its values.
                byte[] calculatedHash = X509Util.calcularHash(algoritmoHash, archiveTimeStampAttribute.getEncoded("DER"));
                encodedCalculatedHash = X509Util.toHexString(calculatedHash);
                if (atsHashIndex.unsignedAttributeHashes.contains(encodedCalculatedHash)){
                    respondentHashes.set(atsHashIndex.unsignedAttributeHashes.indexOf(encodedCalculatedHash), calculatedHash);
                }
            }
        }
        
        for(int i = 0; i < respondentHashes.size(); i++){
            hashes.add(new DEROctetString(respondentHashes.get(i)));
        }
        
        return new DERSequence(hashes);
    }
}
