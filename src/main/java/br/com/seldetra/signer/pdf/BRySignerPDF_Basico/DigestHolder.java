package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;

/*
 * This holder is supposed to be constructed from input of either a
 * DigestHolder or a ASN1Sequence whose first element is the digest.
 */
public final class DigestHolder {
    public final OidListHolder digest;

    /**
     * Only element 0 is read. An empty sequence fails in getObjectAt, and later elements are
     * ignored.
     */
    DigestHolder(ASN1Sequence sequence) {
        digest = OidListHolder.getInstance(sequence.getObjectAt(0));
    }

    private static DigestHolder getInstance(Object obj)
    {
        if (obj instanceof DigestHolder) return (DigestHolder) obj;

        if (obj instanceof ASN1Sequence) return new DigestHolder((ASN1Sequence) obj);

        throw new IllegalArgumentException(MensagensCms.getCmsMessages().
                getString("excecao.signer.cades.instaciaObjeto.desconhecido",
                        obj.getClass().toString()));
    }

    private OidListHolder getDigest() {
        return digest;
    }
}
