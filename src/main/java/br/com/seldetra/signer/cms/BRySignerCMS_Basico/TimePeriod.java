/*
 * Parses an ASN.1 sequence into a required GeneralizedTime start and an optional end. The private
 * constructor makes fromObject the only way to build one.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;

public final class TimePeriod {

    public final DERGeneralizedTime notBefore;

    public DERGeneralizedTime notAfter;

    /**
     * Private, so every instance comes through fromObject.
     */
    private TimePeriod(ASN1Sequence as) {

        // Element 0 is required. A one-element sequence leaves notAfter null, and elements after
        // index 1 are ignored.
        this.notBefore = DERGeneralizedTime.getInstance(as.getObjectAt(0));
        if (as.size() > 1)
            this.notAfter = DERGeneralizedTime.getInstance(as.getObjectAt(1));
    }

    /**
     * Returns an existing TimePeriod unchanged and parses a sequence. Other types raise
     * IllegalArgumentException, and a null argument throws NullPointerException from
     * obj.getClass().
     */
    public static TimePeriod fromObject(Object obj) {

        if (obj instanceof TimePeriod)
            return (TimePeriod) obj;
        else if (obj instanceof ASN1Sequence)
            return new TimePeriod((ASN1Sequence) obj);

        throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
    }

    private DERGeneralizedTime getNotBefore() {
        return this.notBefore;
    }

    private DERGeneralizedTime getNotAfter() {
        return this.notAfter;
    }
}
