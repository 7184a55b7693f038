/*
 * Turns an ASN.1 sequence into an ordered list of object identifiers. The static parse accepts
 * only an ASN1Sequence and passes it to the constructor. Any other input is rejected with an
 * IllegalArgumentException that carries a localized message naming the rejected class.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * ASN.1 class for a sequence of attribute object identifiers.
 */
public final class AttributeOidList {

    public final List<ASN1ObjectIdentifier> oids;

    AttributeOidList(final ASN1Sequence sequence) {
        this.oids = new ArrayList<ASN1ObjectIdentifier>();
        final Enumeration enumeration = sequence.getObjects();

        while (enumeration.hasMoreElements()) {
            // Each element goes through ASN1ObjectIdentifier.getInstance, so an element that is
            // not an OID makes the constructor throw and no partly filled list escapes. An empty
            // sequence gives an empty list.
            final ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(enumeration.nextElement());
            this.oids.add(oid);
        }
    }

    private static AttributeOidList parse(Object obj) {
        if (obj instanceof ASN1Sequence) {
            return new AttributeOidList((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException(
            CmsMessages.createMessages().getString(
                    "excecao.signer.cades.instaciaObjeto.desconhecido",
                    new Object[]{obj.getClass().toString()}
            )
        );
    }

    private List<ASN1ObjectIdentifier> getOids() {
        return this.oids;
    }

}
