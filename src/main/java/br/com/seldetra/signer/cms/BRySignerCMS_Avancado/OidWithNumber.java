/*
 * Holds an object identifier read from the first element of an ASN.1 sequence and, when the
 * sequence has a second element, an integer read from that element. The static parse returns an
 * existing instance unchanged, builds a new one from an ASN1Sequence, and rejects anything else
 * with a localized IllegalArgumentException.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * ASN.1 class for an OID with an optional number.
 */
public final class OidWithNumber {

    public final ASN1ObjectIdentifier oid;
    public ASN1Integer number;

    OidWithNumber(final ASN1Sequence sequence) {
        this.oid = ASN1ObjectIdentifier.getInstance(sequence.getObjectAt(0));
        // With a single element, number stays null. Elements after the second are ignored.
        if (sequence.size() > 1) {
            this.number = ASN1Integer.getInstance(sequence.getObjectAt(1));
        }
    }

    private static OidWithNumber parse(final Object obj) {
        if (obj instanceof OidWithNumber) {
            return (OidWithNumber) obj;
        } else if (obj instanceof ASN1Sequence) {
            return new OidWithNumber((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException(
            CmsMessages.createMessages().getString(
                    "excecao.signer.cades.instaciaObjeto.desconhecido",
                    new Object[]{obj.getClass().toString()}
            )
        );
    }

    private ASN1ObjectIdentifier getOid() {
        return this.oid;
    }

    private ASN1Integer getNumber() {
        return this.number;
    }

}
