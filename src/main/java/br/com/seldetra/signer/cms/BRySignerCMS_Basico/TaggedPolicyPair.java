/*
 * Parses a sequence of up to two optional context-tagged elements: [0] holds a CertificateSet and
 * [1] holds an OptionalEnumPair. Unlike RevocationOptions, an absent part stays null with no
 * default.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

public final class TaggedPolicyPair {

    public CertificateSet primary;

    public OptionalEnumPair secondary;

    /**
     * Each check tests size first, so an empty sequence leaves both fields null without reading
     * anything.
     */
    TaggedPolicyPair(ASN1Sequence as) {

        int index = 0;

        ASN1TaggedObject obj;

        // If the first element carries tag 1, index stays at 0 and the next check reads that same
        // element. For example, [[1] x] gives a null primary and a parsed secondary.
        if (as.size() > index && (obj = ASN1TaggedObject.getInstance(as.getObjectAt(index))).getTagNo() == 0) {

            this.primary = CertificateSet.getInstance(obj.getObject());
            index++;
        }

        // An element with any tag other than 0 or 1 is skipped silently, as is anything after the
        // second element.
        if (as.size() > index && (obj = ASN1TaggedObject.getInstance(as.getObjectAt(index))).getTagNo() == 1)
            this.secondary = OptionalEnumPair.getInstance(obj.getObject());
    }

    private static TaggedPolicyPair fromObject(Object obj) {

        if (obj instanceof TaggedPolicyPair)
            return (TaggedPolicyPair) obj;
        else if (obj instanceof ASN1Sequence)
            return new TaggedPolicyPair((ASN1Sequence) obj);

        throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
    }

    private CertificateSet getPrimary() {
        return this.primary;
    }

    private OptionalEnumPair getSecondary() {
        return this.secondary;
    }
}
