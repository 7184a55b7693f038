/*
 * Reads an ASN.1 sequence into an ordered list of OID-with-number entries. Each element is either
 * wrapped in a new OidWithNumber or taken as it is when it already is one. The static parse admits
 * only an ASN1Sequence.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * ASN.1 class for a sequence of object identifiers, each with an optional number.
 */
public final class OidWithNumberList {

    public final List<OidWithNumber> items;

    OidWithNumberList(final ASN1Sequence sequence) {
        // An empty sequence gives an empty, non-null list.
        this.items = new ArrayList<OidWithNumber>();

        final Enumeration enumeration = sequence.getObjects();
        while (enumeration.hasMoreElements()) {
            final Object entry = enumeration.nextElement();
            final OidWithNumber oidWithNumber;

            // An element that is already an OidWithNumber is reused as it is. An ASN1Sequence
            // element is parsed for its OID and its optional number.
            if (entry instanceof OidWithNumber) {
                oidWithNumber = (OidWithNumber) entry;
            } else if (entry instanceof ASN1Sequence) {
                oidWithNumber = new OidWithNumber((ASN1Sequence) entry);
            } else {
                // Any other element type aborts the whole construction, so no list with skipped
                // entries is ever built.
                throw new IllegalArgumentException(
                    CmsMessages.createMessages().getString(
                            "excecao.signer.cades.instaciaObjeto.desconhecido",
                            new Object[]{entry.getClass().toString()}
                    )
                );
            }

            this.items.add(oidWithNumber);
        }
    }

    private static OidWithNumberList parse(Object obj) {
        if (obj instanceof ASN1Sequence) {
            return new OidWithNumberList((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException(
                CmsMessages.createMessages().getString(
                        "excecao.signer.cades.instaciaObjeto.desconhecido",
                        new Object[]{obj.getClass().toString()}
                )
        );
    }

    private List<OidWithNumber> getItems() {
        return this.items;
    }

}
