/*
 * Pairs a time range from element 0 with a header from element 1 of an ASN.1 sequence. Each may
 * already be a built object or a nested sequence that is parsed on the spot.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encodable;

public final class SignerPeriodPair {
    public final TimeRange period;
    public final SignedDataHeader signature;

    SignerPeriodPair(ASN1Sequence sequence) {
        // TimeRange.getInstance accepts either a TimeRange or a sequence, so the first slot needs
        // no type check here.
        period = TimeRange.getInstance(sequence.getObjectAt(0));

        // The second slot is checked inline: a SignedDataHeader is kept as is, a sequence is
        // parsed, and any other element raises IllegalArgumentException naming its class.
        Object objetoASN1 = sequence.getObjectAt(1);
        if (objetoASN1 instanceof SignedDataHeader)
            signature = (SignedDataHeader) objetoASN1;
        else if (objetoASN1 instanceof ASN1Sequence)
            signature = new SignedDataHeader((ASN1Sequence) objetoASN1);
        else
            throw new IllegalArgumentException(MensagensCms.getCmsMessages().
                    getString("excecao.signer.cades.instaciaObjeto.desconhecido",
                            objetoASN1.getClass().toString()));
    }

    /**
     * The private factory reuses an existing pair as the same instance and builds a new one only
     * from a raw sequence.
     */
    private static SignerPeriodPair getInstance(Object obj)
    {
        if (obj instanceof SignerPeriodPair) return (SignerPeriodPair) obj;

        if (obj instanceof ASN1Sequence) return new SignerPeriodPair((ASN1Sequence) obj);

        throw new IllegalArgumentException(MensagensCms.getCmsMessages().
                getString("excecao.signer.cades.instaciaObjeto.desconhecido",
                        obj.getClass().toString()));
    }

    private TimeRange getPeriod() {
        return period;
    }

    private SignedDataHeader getSignature() {
        return signature;
    }
}
