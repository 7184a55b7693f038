/*
 * Reads a sequence whose two elements are both optional and tagged, [0] and [1], into two holder
 * fields. A field stays null when its tag is absent, and an empty sequence leaves both null.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

public final class OptionalAttributesHolder {
    public CertificateListHolder signedAttrs;
    public StatusPairHolder unsignedAttrs;


    private OptionalAttributesHolder(ASN1Sequence sequence) {
        int i = 0;
        ASN1TaggedObject taggedObject;

        // The index i advances only when the first element carries tag 0. Because of that, a
        // sequence holding just a [1] element is still checked for [1] at the same position below,
        // and any other tag is ignored.
        if (sequence.size() > i) {
            taggedObject = ASN1TaggedObject.getInstance(sequence.getObjectAt(i));
            if (taggedObject.getTagNo() == 0) {
                signedAttrs = CertificateListHolder.getInstance(taggedObject.getObject());
                i++;
            }
        }

        if (sequence.size() > i) {
            taggedObject = ASN1TaggedObject.getInstance(sequence.getObjectAt(i));
            if (taggedObject.getTagNo() == 1) {
                unsignedAttrs = StatusPairHolder.getInstance(taggedObject.getObject());
            }
        }
    }

    /**
     * This public factory returns the same instance for an existing holder and parses only raw
     * sequences; any other input, including null, fails.
     */
    public static OptionalAttributesHolder getInstance(Object obj)
    {
        if (obj instanceof OptionalAttributesHolder) return (OptionalAttributesHolder) obj;

        if (obj instanceof ASN1Sequence) return new OptionalAttributesHolder((ASN1Sequence) obj);

        throw new IllegalArgumentException(MensagensCms.getCmsMessages().
                getString("excecao.signer.cades.instaciaObjeto.desconhecido",
                        obj.getClass().toString()));
    }

    private CertificateListHolder getSignedAttrs() {
        return signedAttrs;
    }

    private StatusPairHolder getUnsignedAttrs() {
        return unsignedAttrs;
    }
}
