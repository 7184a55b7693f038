/*
 * Decodes a policy entry sequence into a constraints part and a revocation-details part. Element 0
 * becomes a PolicyConstraints and element 1 a PolicyRevocation. Each may arrive already wrapped or
 * as an ASN1Sequence to be decoded, and any other type raises IllegalArgumentException with the
 * unknown-instance message. Elements beyond index 1 are not read.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encodable;

/**
 * Wrapper para PolicyEntry.
 */
public final class PolicyEntry {

    public final PolicyConstraints constraints;
    public final PolicyRevocation details;

    /**
     * Construtor de PolicyEntry.
     *
     * @param policyEntry
     */
    /* default */ PolicyEntry(ASN1Sequence policyEntry) {
        // Both elements are required: a sequence shorter than two fails at getObjectAt before
        // construction completes.
        Object obj = policyEntry.getObjectAt(0);
        if (obj instanceof PolicyConstraints) {
            constraints = (PolicyConstraints) obj;
        } else if (obj instanceof ASN1Sequence) {
            constraints = new PolicyConstraints((ASN1Sequence) obj);
        } else {
            throw new IllegalArgumentException(MensagensPdf.getInstancia().getString(
                    "excecao.signer.pdf.instaciaObjeto.desconhecido", obj.getClass().toString()));
        }

        obj = policyEntry.getObjectAt(1);
        if (obj instanceof PolicyRevocation) {
            details = (PolicyRevocation) obj;
        } else if (obj instanceof ASN1Sequence) {
            details = new PolicyRevocation((ASN1Sequence) obj);
        } else {
            throw new IllegalArgumentException(MensagensPdf.getInstancia().getString(
                    "excecao.signer.pdf.instaciaObjeto.desconhecido", obj.getClass().toString()));
        }
    }

    /**
     * Retorna um objeto PolicyEntry.
     *
     * @param obj
     * @return instância de PolicyEntry
     */
	private static PolicyEntry from(Object obj) {
        // Returns the argument itself when it is already a PolicyEntry, so an existing wrapper is
        // not decoded again.
        if (obj instanceof PolicyEntry) {
            return (PolicyEntry) obj;
        }

        if (obj instanceof ASN1Sequence) {
            return new PolicyEntry((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException(MensagensPdf.getInstancia().getString(
                "excecao.signer.pdf.instaciaObjeto.desconhecido", obj.getClass().toString()));
    }

    /**
     * @return the constraints
     */
	private PolicyConstraints getConstraints() {
        return constraints;
    }

    /**
     * @return the details
     */
	private PolicyRevocation getDetails() {
        return details;
    }
}
