/*
 * Decodes an ASN.1 sequence whose first element, when present, is a tagged object. Only tag 0 is
 * read, and its content must be a sequence, which becomes an OidWithNumberList. The static parse
 * accepts only an ASN1Sequence.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * ASN.1 structure holding an optional {@code [0]}-tagged sequence of OID/number entries.
 */
public final class RestricoesAlgoritmos {

    public OidWithNumberList lista;

    RestricoesAlgoritmos(final ASN1Sequence sequence) {
        if (sequence.size() > 0) {
            // Only the first element is examined and later elements are ignored. An empty sequence
            // leaves lista null.
            final ASN1TaggedObject taggedObject = ASN1TaggedObject.getInstance(sequence.getObjectAt(0));

            // A tagged element with any tag number other than 0 is skipped silently and leaves
            // lista null. A tag-0 element whose content is not a sequence throws instead.
            if (taggedObject.getTagNo() == 0) {
                final ASN1Primitive object = taggedObject.getObject();

                if (object instanceof ASN1Sequence) {
                    this.lista = new OidWithNumberList((ASN1Sequence) object);
                } else {
                    throw new IllegalArgumentException(
                        CmsMessages.createMessages().getString(
                                "excecao.signer.cades.instaciaObjeto.desconhecido",
                                new Object[]{object.getClass().toString()}
                        )
                    );
                }
            }
        }
    }

    private static RestricoesAlgoritmos parse(final Object obj) {
        if (obj instanceof ASN1Sequence) {
            return new RestricoesAlgoritmos((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException(
                CmsMessages.createMessages().getString(
                        "excecao.signer.cades.instaciaObjeto.desconhecido",
                        new Object[]{obj.getClass().toString()}
                )
        );
    }

    private OidWithNumberList getLista() {
        return this.lista;
    }
}
