package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * ASN.1 class holding a mandatory first entry and an optional tagged second entry.
 */
public final class CertificateRefPair  {

    public final Status first;
    /**
     * Stays null when the sequence has only one element.
     */
    public Status second;

    private CertificateRefPair(final ASN1Sequence sequence) {
        this.first = Status.getInstance(sequence.getObjectAt(0));

        if (sequence.size() > 1) {
            // The second element must be tagged. Its tag number is not checked; only the content
            // is parsed.
            this.second = Status.getInstance(ASN1TaggedObject.getInstance(sequence.getObjectAt(1)).getObject());
        }
    }

    /**
     * Returns an existing instance unchanged and wraps a sequence; any other type throws.
     */
    public static CertificateRefPair parse(Object obj) {
        if (obj instanceof CertificateRefPair) {
            return (CertificateRefPair) obj;
        } else if (obj instanceof ASN1Sequence) {
            return new CertificateRefPair((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException(
            CmsMessages.createMessages().getString(
                "excecao.signer.cades.instaciaObjeto.desconhecido",
                new Object[]{obj.getClass().toString()}
            )
        );
    }

    private Status getFirst() {
        return this.first;
    }

    private Status getSecond() {
        return this.second;
    }

}
