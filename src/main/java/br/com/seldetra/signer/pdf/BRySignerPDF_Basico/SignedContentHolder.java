/*
 * Reads a two-element sequence, handing element 0 and element 1 to the getInstance factories of
 * their holder types. Elements after the second are ignored. Fewer than two elements fails in
 * getObjectAt.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;

public final class SignedContentHolder {
    public final CertificateListHolder signerInfo;
    public final StatusPairHolder contentInfo;


   private SignedContentHolder(ASN1Sequence sequence) {
        signerInfo = CertificateListHolder.getInstance(sequence.getObjectAt(0));
        contentInfo = StatusPairHolder.getInstance(sequence.getObjectAt(1));
    }

    /**
     * This factory returns an existing holder unchanged, parses a raw sequence, and throws
     * IllegalArgumentException with the runtime class name for anything else.
     */
    public static SignedContentHolder getInstance(Object obj)
    {
        if (obj instanceof SignedContentHolder) return (SignedContentHolder) obj;

        if (obj instanceof ASN1Sequence) return new SignedContentHolder((ASN1Sequence) obj);

        throw new IllegalArgumentException(MensagensCms.getCmsMessages().
                getString("excecao.signer.cades.instaciaObjeto.desconhecido",
                        obj.getClass().toString()));
    }

    private CertificateListHolder getSignerInfo() {
        return signerInfo;
    }

    private StatusPairHolder getContentInfo() {
        return contentInfo;
    }
}
