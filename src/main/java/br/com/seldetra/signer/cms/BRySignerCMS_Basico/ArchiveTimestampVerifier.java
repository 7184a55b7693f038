/*
 * Verifies archive timestamps stored under the archive-timestamp-v3 OID. The TimestampVerifier
 * base is given the OID, the stored stamps and the hash each stamp must cover. That hash is fed,
 * in order, with: the data content type; the content digest; the signer's SignerInfo fields; and a
 * rebuilt ATS hash index. The rebuilt index has its certificate, CRL and unsigned attribute hashes
 * recomputed from the signature's current certificate set, CRL set and attributes. Those hashes
 * are placed in the order of the index stored in the timestamp token. Failures are recorded as
 * messages on the signature or timestamp status rather than thrown.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.CadesOids;

import br.com.seldetra.signer.cms.BRySignerCMS_Avancado.SignerInfoWrapper;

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

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.SignerInformation;

public final class ArchiveTimestampVerifier extends TimestampVerifier {

    public ArchiveTimestampVerifier(StatusAssinaturaAbstract aStatusAssinatura,
            CmsSignatureBuilder aSignature,
            SignerInfoWrapper aSigner,
            PoliticaAssinatura aPolitica,
            GerenciadorDeCadeiaELCR repositorio,
            ContextoVerificacao contextoVerificacao) {

        super(aStatusAssinatura, aSignature, aSigner, aPolitica, repositorio,
                contextoVerificacao);
    }

    @Override
    protected final String getOid() {
        return CadesOids.archiveTimeStampV3Oid.getId();
    }

    /**
     * Reads from the signer wrapper the timestamps stored under the same OID that getOid reports,
     * so both refer to one attribute.
     */
    @Override
    protected final List<Object> getTimestamps() {
        return this.signer.getTimeStamps(CadesOids.archiveTimeStampV3Oid);
    }

    /**
     * Calcula o hash dos dados cobertos pelo carimbo de arquivamento.
     */
    @Override
    protected final byte[] calcularHash(StatusCarimbo carimbo) {

        // Without a parsed timestamp token there is nothing to hash, so null is returned.
        if (carimbo.getCarimbo() != null) {
            return calcularHashConteudo(carimbo);
        }
        
        return null;
    }

    private byte[] calcularHashConteudo(StatusCarimbo carimbo) {
        try {
            // The digest uses the algorithm named in the token's TSTInfo and the BouncyCastle "BC"
            // provider. If either is unavailable, the exception falls to the catch at the end and
            // the stamp is marked INVALIDO_NAO_INTEGRO.
            MessageDigest hash = MessageDigest.getInstance(carimbo.getCarimbo().getTSTInfo().getAlgoritmoHash().toString(), "BC");
            
            // Adiciona o tipo de conteúdo:
            hash.update(CadesOids.data.getDEREncoded());

            // Adiciona o hash do conteúdo:
            if (this.signature.digestValues.get(this.statusAssinatura.getAlgoritmoHash()) != null) {
                // A content digest already cached for the signature's hash algorithm is reused.
                // Only when none is cached is the signed content streamed and hashed again; either
                // way the digest bytes, not the content, feed the archive hash.
                hash.update(this.signature.digestValues.get(this.statusAssinatura.getAlgoritmoHash()));
            }
            else {
                try (InputStream streamConteudo = this.signature.signedContent.getInputStream()) {
                    hash.update(X509Util.calcularHash(this.statusAssinatura.getAlgoritmoHash(), streamConteudo));
                }
            }
            
            // Incorpora os campos do SignerInfo
            SignerInformation signerInformation = carimbo.getCarimbo().getSignerInformation();
            // The SignerInfo fields come from the signer under verification, while the hash index
            // below is read from the timestamp token's own SignerInformation taken just above.
            SignerInfo signerInfo = signer.signerInformation.toASN1Structure();

            // Fields are fed in SignerInfo order: version, sid, digest algorithm, signed
            // attributes, signature algorithm, signature value. Any change to this order changes
            // the digest.
            hash.update(signerInfo.getVersion().getDEREncoded());
            hash.update(signerInfo.getSID().getDEREncoded());
            hash.update(signerInfo.getDigestAlgorithm().getDEREncoded());
            // Signed attributes are re-encoded with implicit tag [0], the form they have inside a
            // SignerInfo, instead of as a bare SET.
            hash.update(new DERTaggedObject(false, 0, signerInfo.getAuthenticatedAttributes()).getDEREncoded());
            hash.update(signerInfo.getDigestEncryptionAlgorithm().getDEREncoded());
            hash.update(signerInfo.getEncryptedDigest().getDEREncoded());

            // The lookup order is atsHashIndexOid, then atsHashIndexV2Oid, then atsHashIndexV3Oid.
            // Only a match on the last sets isArchiveV3, which switches how attributes are hashed.
            Attribute atributoAtsHashIndex = signerInformation.getUnsignedAttributes().get(CadesOids.atsHashIndexOid);
            
            if (atributoAtsHashIndex == null) {
                atributoAtsHashIndex = signerInformation.getUnsignedAttributes().get(CadesOids.atsHashIndexV2Oid);
            }
            
            // Because the flag is set before the V3 lookup, it is true whenever neither of the two
            // earlier OIDs was found. It selects how montarHashesAtributos hashes each attribute.
            boolean isArchiveV3 = false;
            
            if (atributoAtsHashIndex == null) {
                isArchiveV3 = true;
                atributoAtsHashIndex = signerInformation.getUnsignedAttributes().get(CadesOids.atsHashIndexV3Oid);
            }

            byte[] attoAtsHashIndex = null;
            
            if (atributoAtsHashIndex == null) {
                // A missing index marks the signature INVALIDO, but a digest is still returned,
                // computed without any index bytes.
                addMensagem("erro.carimbo.atributo.obrigatorio.ausente.atsHashIndex", this.statusAssinatura,
                    null, StatusVerificacaoEnum.INVALIDO);
            }
            else {
                // Only the first attribute value is used. It is cast when already an AtsHashIndex
                // and parsed when a plain sequence; any other type throws, and the outer catch
                // records it.
                ASN1Encodable derEncoded = atributoAtsHashIndex.getAttrValues().getObjectAt(0);
                AtsHashIndex indexValue = null;
                
                if (derEncoded == null) {
                    indexValue = null;
                }
                else if (derEncoded instanceof AtsHashIndex) {
                    indexValue = (AtsHashIndex) derEncoded;
                }
                else if (derEncoded instanceof ASN1Sequence) {
                    indexValue = new AtsHashIndex((ASN1Sequence) derEncoded);
                }
                else {
                    throw new java.lang.IllegalArgumentException(
                            "unknown object in 'ATSHashIndexV3' factory : "
                            + derEncoded.getClass().getName() + ".");
                }

                // Monta o conteudo do atirbuto
                ASN1EncodableVector atsHashIndexBiuld = new ASN1EncodableVector();
                
                // Hash Algorithm
                if (indexValue.hashAlgorithm != null) {
                    // The algorithm identifier is written only when the stored index carries one;
                    // the hash helpers then fall back to SHA256.
                    atsHashIndexBiuld.add(new AlgorithmIdentifier(indexValue.hashAlgorithm.getOid()));
                }

                // Certificate Hashes
                atsHashIndexBiuld.add(montarHashesCertificados(indexValue));

                // Certificate CRLs
                atsHashIndexBiuld.add(montarHashesCrls(indexValue));
                
                // Atributos NÂO assinado
                atsHashIndexBiuld.add(montarHashesAtributos(indexValue, isArchiveV3, signerInfo));
                // Elements follow the index layout: optional algorithm, then certificate hashes,
                // then CRL hashes, then unsigned attribute hashes.
                DERSequence derSequenceAtsHashIndex = new DERSequence(atsHashIndexBiuld);

                // Monta uma DERSet com o ATS 
                Attribute attributeAtsHashIndex = new Attribute(CadesOids.atsHashIndexV3Oid, new DERSet(derSequenceAtsHashIndex));
                // Only the DER of the sequence itself is kept; the Attribute and DERSet wrappers
                // just carry it and are not hashed.
                attoAtsHashIndex = attributeAtsHashIndex.getAttrValues().getObjectAt(0).toASN1Primitive().getDEREncoded();
            }
            
            if (attoAtsHashIndex != null) {
                hash.update(attoAtsHashIndex);
            }
            
            return hash.digest();
        } catch (Exception e) {
            // Any failure above, including digest setup and index parsing, is reported on the
            // timestamp status, not the signature, and null is returned.
            addMensagem("erro.carimbo.calcular.hash.conteudo", carimbo,
                e, StatusVerificacaoEnum.INVALIDO_NAO_INTEGRO);
        }
        
        return null;
    }
    
    /**
     * Repeats the index lookup and rebuild done in calcularHashConteudo and returns the DER of the
     * rebuilt sequence without touching a digest. It returns null after recording the
     * missing-index error.
     */
    private byte[] calcularHashAtributos(SignerInformation signerInformation, SignerInfo signerInfo) throws Exception {
        Attribute atributoAtsHashIndex = signerInformation.getUnsignedAttributes().get(CadesOids.atsHashIndexOid);
        
        if (atributoAtsHashIndex == null) {
            atributoAtsHashIndex = signerInformation.getUnsignedAttributes().get(CadesOids.atsHashIndexV2Oid);
        }
        
        boolean isArchiveV3 = false;
        
        if (atributoAtsHashIndex == null) {
            isArchiveV3 = true;
            atributoAtsHashIndex = signerInformation.getUnsignedAttributes().get(CadesOids.atsHashIndexV3Oid);
        }
        
        byte[] attoAtsHashIndex = null;

        if (atributoAtsHashIndex == null) {
            addMensagem("erro.carimbo.atributo.obrigatorio.ausente.atsHashIndex", this.statusAssinatura,
                null, StatusVerificacaoEnum.INVALIDO);
            return null;
        }
        
        ASN1Encodable derEncoded = atributoAtsHashIndex.getAttrValues().getObjectAt(0);
        AtsHashIndex indexValue = null;

        if (derEncoded == null) {
            indexValue = null;
        }
        else if (derEncoded instanceof AtsHashIndex) {
            indexValue = (AtsHashIndex) derEncoded;
        }
        else if (derEncoded instanceof ASN1Sequence) {
            indexValue = new AtsHashIndex((ASN1Sequence) derEncoded);
        }
        else {
            throw new java.lang.IllegalArgumentException(
                    "unknown object in 'ATSHashIndexV3' factory : "
                    + derEncoded.getClass().getName() + ".");
        }

        // Monta o conteudo do atirbuto
        ASN1EncodableVector atsHashIndexBiuld = new ASN1EncodableVector();

        // Hash Algorithm
        if (indexValue.hashAlgorithm != null) {
            atsHashIndexBiuld.add(new AlgorithmIdentifier(indexValue.hashAlgorithm.getOid()));
        }

        // Certificate Hashes
        atsHashIndexBiuld.add(montarHashesCertificados(indexValue));

        // Certificate CRLs
        atsHashIndexBiuld.add(montarHashesCrls(indexValue));

        // Atributos NÂO assinado
        atsHashIndexBiuld.add(montarHashesAtributos(indexValue, isArchiveV3, signerInfo));
        DERSequence derSequenceAtsHashIndex = new DERSequence(atsHashIndexBiuld);

        // Monta uma DERSet com o ATS 
        Attribute attributeAtsHashIndex = new Attribute(CadesOids.atsHashIndexV3Oid, new DERSet(derSequenceAtsHashIndex));
        attoAtsHashIndex = attributeAtsHashIndex.getAttrValues().getObjectAt(0).toASN1Primitive().getDEREncoded();

        return attoAtsHashIndex;
    }
    
    private ASN1Encodable montarHashesCertificados(AtsHashIndex indexValue) throws Exception {
        // As in the CRL and attribute helpers, SHA256 is used unless the stored index names its
        // own algorithm.
        AlgoritmoHash algHash = AlgoritmoHash.SHA256;

        if (indexValue.hashAlgorithm != null) {
            algHash = indexValue.hashAlgorithm;
        }

        ASN1EncodableVector vetorReturn = new ASN1EncodableVector();
        ASN1Set certificates = signature.buildCertificateSet();
        byte[] hash;
        List<byte[]> listaHashesCertificados = new ArrayList<>();

        // The result is pre-sized with nulls to the stored certHashes count, so each recomputed
        // hash lands at the position its hex value has in the index. Example: the index holds
        // three hashes and the signature's certificates match entries 0 and 2. Slots 0 and 2 get
        // the hash bytes and slot 1 stays null.
        for (int i = 0; i < indexValue.certHashes.size(); i++) {
            listaHashesCertificados.add(null);
        }

        String hexHash;

        for (int i = 0; i < certificates.size(); i++) {
            // Obtem o hash do certificado
            hash = certificates.getObjectAt(i).toASN1Primitive().getDEREncoded();
            // Each certificate's DER is hashed and matched by hex string; certificates whose hash
            // is not in the index are left out of the result.
            hash = X509Util.calcularHash(algHash, hash);
            hexHash = X509Util.toHexString(hash);

            // Verifica se o certificado com hash hexHash pertence ao atributo.
            if (indexValue.certHashes.contains(hexHash)) {
                // When the index lists the same hex value twice, indexOf always returns the first
                // position, so the later slot keeps its null.
                listaHashesCertificados.set(indexValue.certHashes.indexOf(hexHash), hash);
            }
        }

        // Certificate Hashes
        for (int i = 0; i < listaHashesCertificados.size(); i++) {
            vetorReturn.add(new DEROctetString(listaHashesCertificados.get(i)));
        }

        return new DERSequence(vetorReturn);
    }
    
    private ASN1Encodable montarHashesCrls(AtsHashIndex indexValue) throws Exception {
        AlgoritmoHash algHash = AlgoritmoHash.SHA256;

        if (indexValue.hashAlgorithm != null) {
            algHash = indexValue.hashAlgorithm;
        }

        ASN1EncodableVector vetorReturn = new ASN1EncodableVector();
        // Uses the same placement scheme as for certificates, applied to the set returned by
        // buildCrlSet(false) and the index's crlHashes.
        ASN1Set crls = signature.buildCrlSet(false);
        byte[] hash;
        List<byte[]> listaHashesCrls = new ArrayList<>();

        for (int i = 0; i < indexValue.crlHashes.size(); i++) {
            listaHashesCrls.add(null);
        }

        String hexHash;

        for (int i = 0; i < crls.size(); i++) {
            // Obtem o hash do crls
            hash = crls.getObjectAt(i).toASN1Primitive().getDEREncoded();
            hash = X509Util.calcularHash(algHash, hash);
            hexHash = X509Util.toHexString(hash);

            // Verifica se a CRL com hash hexHash pertence ao atributo.
            if (indexValue.crlHashes.contains(hexHash)) {
                listaHashesCrls.set(indexValue.crlHashes.indexOf(hexHash), hash);
            }
        }

        // CRL Hashes
        for (int i = 0; i < listaHashesCrls.size(); i++) {
            vetorReturn.add(new DEROctetString(listaHashesCrls.get(i)));
        }
        
        return new DERSequence(vetorReturn);
    }
    
    /**
     * The unsigned attributes are taken from the SignerInfo passed in, which belongs to the signer
     * under verification, not to the timestamp token.
     */
    private static ASN1Encodable montarHashesAtributos(AtsHashIndex indexValue, boolean isArchiveV3, SignerInfo signerInfo) throws Exception {
        AlgoritmoHash algHash = AlgoritmoHash.SHA256;

        if (indexValue.hashAlgorithm != null) {
            algHash = indexValue.hashAlgorithm;
        }

        ASN1EncodableVector vetorReturn = new ASN1EncodableVector();
        ASN1Set attributes = signerInfo.getUnauthenticatedAttributes();
        byte[] hash;
        List<byte[]> listaHashesAtributos = new ArrayList<>();

        for (int i = 0; i < indexValue.attributeHashes.size(); i++) {
            listaHashesAtributos.add(null);
        }

        String hexHash;

        if (isArchiveV3) {
            // Hash sobre o tipo e o primeiro valor de cada atributo
            MessageDigest messageDigest = MessageDigest.getInstance(algHash.toString(), "BC");

            // In the v3 branch each attribute is hashed over its type DER followed by the DER of
            // its first value only. digest() resets the MessageDigest, so every attribute gets an
            // independent hash.
            for (int i = 0; i < attributes.size(); i++) {
                Attribute attr = Attribute.getInstance(attributes.getObjectAt(i));
                messageDigest.update(attr.getAttrType().getDEREncoded());
                messageDigest.update(attr.getAttrValues().getObjectAt(0).toASN1Primitive().getDEREncoded());
                hash = messageDigest.digest();
                hexHash = X509Util.toHexString(hash);

                // Verifica se o atributo com hash hexHash pertence ao índice.
                if (indexValue.attributeHashes.contains(hexHash)) {
                    listaHashesAtributos.set(indexValue.attributeHashes.indexOf(hexHash), hash);
                }
            }
        }
        else {
            // Otherwise the whole attribute DER, type plus its full value set, is hashed.
            for (int i = 0; i < attributes.size(); i++) {
                // Obtem o hash do atributo NÃO assinado.
                hash = Attribute.getInstance(attributes.getObjectAt(i)).getDEREncoded();
                hash = X509Util.calcularHash(algHash, hash);
                hexHash = X509Util.toHexString(hash);

                // Verifica se o atributo com hash hexHash pertence ao índice.
                if (indexValue.attributeHashes.contains(hexHash)) {
                    listaHashesAtributos.set(indexValue.attributeHashes.indexOf(hexHash), hash);
                }
            }
        }

        // Attribute Hashes
        for (int i = 0; i < listaHashesAtributos.size(); i++) {
            // The output order follows attributeHashes in the stored index, not the order of the
            // attributes in the SignerInfo.
            vetorReturn.add(new DEROctetString(listaHashesAtributos.get(i)));
        }
        
        return new DERSequence(vetorReturn);
    }
}
