/*
 * Decodes a two-element policy reference sequence. Element 0 is handed to TimeRange.getInstance
 * for the algorithm field. Element 1 becomes the reference, accepted as a RevocationEntry or
 * decoded from an ASN1Sequence. Any other type at index 1 raises IllegalArgumentException with the
 * unknown-instance message; elements past index 1 are ignored.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encodable;

/**
 * Wrapper para PolicyReference.
 */
public final class PolicyReference {

    public final TimeRange algorithm;
    public final RevocationEntry reference;

    /**
     * Construtor de PolicyReference.
     *
     * @param appData
     */
    /* default */ PolicyReference(ASN1Sequence appData) {
        algorithm = TimeRange.getInstance(appData.getObjectAt(0));

        Object obj = appData.getObjectAt(1);
        if (obj instanceof RevocationEntry) {
            reference = (RevocationEntry) obj;
        } else if (obj instanceof ASN1Sequence) {
            reference = new RevocationEntry((ASN1Sequence) obj);
        } else {
            throw new IllegalArgumentException(MensagensPdf.getInstancia().getString(
                    "excecao.signer.pdf.instaciaObjeto.desconhecido", obj.getClass().toString()));
        }
    }

    /**
     * Retorna um objeto PolicyReference.
     *
     * @param obj
     * @return instância de PolicyReference
     */
	private static PolicyReference from(Object obj) {
        // Applies the same dispatch to the whole reference: an existing wrapper is returned as is,
        // a sequence is decoded, and anything else throws.
        if (obj instanceof PolicyReference) {
            return (PolicyReference) obj;
        }

        if (obj instanceof ASN1Sequence) {
            return new PolicyReference((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException(MensagensPdf.getInstancia().getString(
                "excecao.signer.pdf.instaciaObjeto.desconhecido", obj.getClass().toString()));
    }

    /**
     * @return the algorithm
     */
	private TimeRange getAlgorithm() {
        return algorithm;
    }

    /**
     * @return the reference
     */
	private RevocationEntry getReference() {
        return reference;
    }
}
