/*
 * Wraps a two-element ASN.1 sequence as a CertificateSet identifier and an OptionalEnumPair
 * details value, each built through that type's getInstance.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1Sequence;

public final class PolicyPair {

    public final CertificateSet identifier;

    public final OptionalEnumPair details;

    /**
     * Reads only indexes 0 and 1. Later elements are ignored.
     */
    PolicyPair(ASN1Sequence as) {

        this.identifier = CertificateSet.getInstance(as.getObjectAt(0));
        this.details = OptionalEnumPair.getInstance(as.getObjectAt(1));
    }

    /**
     * Returns an existing PolicyPair unchanged and parses a sequence. Any other type raises
     * IllegalArgumentException, and null hits getClass and throws NullPointerException.
     */
    private static PolicyPair fromObject(Object obj) {

        if (obj instanceof PolicyPair)
            return (PolicyPair) obj;
        else if (obj instanceof ASN1Sequence)
            return new PolicyPair((ASN1Sequence) obj);

        throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
    }

    private CertificateSet getIdentifier() {
        return this.identifier;
    }

    private OptionalEnumPair getDetails() {
        return this.details;
    }
}
