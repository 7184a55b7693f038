/*
 * Wraps an ASN.1 sequence whose first element is read as an OidList.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1Sequence;

public final class SingleReference {

    public final OidList reference;

    /**
     * Only element 0 is read, so an empty sequence fails at getObjectAt and extra elements are
     * ignored.
     */
    SingleReference(ASN1Sequence as) {

        this.reference = OidList.getInstance(as.getObjectAt(0));
    }

    /**
     * Returns a SingleReference unchanged and parses a sequence. Other types raise
     * IllegalArgumentException, and null throws NullPointerException from getClass.
     */
    private static SingleReference fromObject(Object obj) {

        if (obj instanceof SingleReference)
            return (SingleReference) obj;
        else if (obj instanceof ASN1Sequence)
            return new SingleReference((ASN1Sequence) obj);

        throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
    }

    private OidList getReference() {
        return this.reference;
    }
}
