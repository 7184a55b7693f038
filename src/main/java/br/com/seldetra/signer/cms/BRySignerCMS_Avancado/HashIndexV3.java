/*
 * Parses an ASN.1 sequence into three lists of hex-encoded hashes, for certificates, CRLs and
 * unsigned attributes, plus an optional hash algorithm. A four-element sequence is read as an
 * algorithm identifier followed by the three lists; any other size is read as the three lists
 * starting at index 0. The lists are created empty at declaration, so empty inner sequences leave
 * them empty rather than null.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.x509.util.AlgoritmoHash;
import br.com.seldetra.x509.util.X509Util;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ASN1Sequence;

public final class HashIndexV3 {
    public AlgoritmoHash hashAlgorithm;
    public List<String> certificateHashes = new ArrayList<>();
    public List<String> crlHashes = new ArrayList<>();
    public List<String> unsignedAttributeHashes = new ArrayList<>();

    public HashIndexV3(final ASN1Sequence sequence) {
        boolean hasAlgorithmIdentifier = false;
        // Only exactly four elements enable the algorithm branch; otherwise hashAlgorithm stays
        // null. Example: size 4 reads the lists from indexes 1, 2 and 3, size 3 from 0, 1 and 2;
        // fewer than three elements make getObjectAt fail.
        if (sequence.size() == 4) {
            hasAlgorithmIdentifier = true;
        }

        if (hasAlgorithmIdentifier) {
            final ASN1Sequence hashAlgIdentifier =
                    (ASN1Sequence) sequence
                            .getObjectAt(0);
            // The algorithm comes from the OID at index 0 of the identifier sequence; any
            // parameters after it are ignored.
            final ASN1ObjectIdentifier hashOid =
                    (ASN1ObjectIdentifier) hashAlgIdentifier
                            .getObjectAt(0);
            hashAlgorithm = AlgoritmoHash.getAlgoritmo(hashOid.getId());
        }

        ASN1Sequence objectAt =
                hasAlgorithmIdentifier ? (ASN1Sequence) sequence.getObjectAt(1)
                                : (ASN1Sequence) sequence.getObjectAt(0);
        for (int i = 0; i < objectAt.size(); i++) {
            // Every element must be a DEROctetString; any other type throws ClassCastException and
            // aborts construction.
            final DEROctetString oct = (DEROctetString) objectAt.getObjectAt(i);
            final String hex = X509Util.toHexString(oct.getOctets());
            certificateHashes.add(hex);
        }

        objectAt =
                hasAlgorithmIdentifier ? (ASN1Sequence) sequence.getObjectAt(2)
                                : (ASN1Sequence) sequence.getObjectAt(1);
        for (int i = 0; i < objectAt.size(); i++) {
            final DEROctetString oct = (DEROctetString) objectAt.getObjectAt(i);
            final String hex = X509Util.toHexString(oct.getOctets());
            crlHashes.add(hex);
        }

        objectAt =
                hasAlgorithmIdentifier ? (ASN1Sequence) sequence.getObjectAt(3)
                                : (ASN1Sequence) sequence.getObjectAt(2);
        for (int i = 0; i < objectAt.size(); i++) {
            final DEROctetString oct = (DEROctetString) objectAt.getObjectAt(i);
            final String hex = X509Util.toHexString(oct.getOctets());
            unsignedAttributeHashes.add(hex);
        }
    }

    private static HashIndexV3 fromObject(final Object object) {
        // Null and existing instances are returned as they are, raw sequences are parsed, and
        // anything else raises IllegalArgumentException naming its class.
        if (object == null || object instanceof HashIndexV3) {
            return (HashIndexV3) object;
        }

        if (object instanceof ASN1Sequence) {
            return new HashIndexV3((ASN1Sequence) object);
        }

        throw new IllegalArgumentException(
                new StringBuilder("unknown object in 'ATSHashIndexV3' factory : ")
                        .append(object.getClass().getName()).append(".")
                        .toString());
    }

    private AlgoritmoHash getHashAlgorithm() {
        return hashAlgorithm;
    }

    private List<String> getCertHashes() {
        return certificateHashes;
    }

    private List<String> getCrlHashes() {
        return crlHashes;
    }

    private List<String> getAttributeHashes() {
        return unsignedAttributeHashes;
    }
}
