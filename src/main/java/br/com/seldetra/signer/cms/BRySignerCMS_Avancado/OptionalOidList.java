/*
 * Parses an ASN.1 sequence of object identifiers into a list, converting each element in order
 * with ASN1ObjectIdentifier.getInstance. The public static parse is the only way to build one,
 * because the constructor is private. It passes an existing instance through, wraps an
 * ASN1Sequence, and rejects any other type with a localized IllegalArgumentException.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * ASN.1 class for a sequence of attribute object identifiers; the list stays null for an empty sequence.
 */
public final class OptionalOidList {

    public List<ASN1ObjectIdentifier> oids;

    private OptionalOidList(ASN1Sequence sequence) {
        // Because of this check, callers must test oids for null rather than for emptiness. A
        // non-OID element makes the constructor throw.
        if (sequence.size() > 0) {
            this.oids = new ArrayList<ASN1ObjectIdentifier>();
            final Enumeration enumeration = sequence.getObjects();

            while (enumeration.hasMoreElements()) {
                final ASN1ObjectIdentifier oid = ASN1ObjectIdentifier.getInstance(enumeration.nextElement());
                this.oids.add(oid);
            }
        }
    }

    public static OptionalOidList parse(Object obj) {
        if (obj instanceof OptionalOidList) {
            return (OptionalOidList) obj;
        } else if (obj instanceof ASN1Sequence) {
            return new OptionalOidList((ASN1Sequence) obj);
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
