/*
 * Decodes one ASN.1 constraints sequence of a signature policy into public fields, reading
 * elements in a fixed order with a running index i. An optional leading boolean sets critical,
 * then come the issuer and subject OID lists, then optional context tags [0] sigLevel and [1]
 * checkMode. A final tagged wrapper holds a sequence with the header dictionary and, optionally,
 * the DSS descriptor and timestamp dictionary. Missing sigLevel and checkMode get defaults at the
 * end, while critical stays null when absent.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public final class PolicyConstraints {

    public final OidListHolder issuer;
    public final OidListHolder subject;
    public final FilterDictionaryEntry header;

    public DERBoolean critical;
    public ASN1Enumerated sigLevel;
    public ASN1Enumerated checkMode;
    public AtributosDss descriptor;
    public FilterDictionary timestamp;

    /**
     * Construtor de PolicyConstraints.
     *
     * @param popConstraints
     */
    /* default */ PolicyConstraints(ASN1Sequence popConstraints) {
        // Example: for [issuer, subject, [2]{appData}], critical stays null and the OID lists are
        // read at indices 0 and 1. Tag 2 at index 2 matches neither enumerated, so appData is read
        // from index 2.
        int i = 0;
        Object obj = popConstraints.getObjectAt(i);
        if (obj instanceof DERBoolean) {
            critical = (DERBoolean) obj;
            i++;
        }

        issuer = OidListHolder.getInstance(popConstraints.getObjectAt(i++));
        subject = OidListHolder.getInstance(popConstraints.getObjectAt(i++));

        // Every element after subject must be a tagged object, because getInstance is applied
        // before its tag is checked. The wrapper around appData must use a tag other than 0 and 1,
        // or it would be taken as sigLevel or checkMode.
        if (popConstraints.size() > i) {
            ASN1TaggedObject objTagged = ASN1TaggedObject.getInstance(popConstraints.getObjectAt(i));
            if (objTagged.getTagNo() == 0) {
                sigLevel = ASN1Enumerated.getInstance(objTagged.getObject());
                i++;
            }

            // Reached whether or not [0] was present, so checkMode may appear without sigLevel.
            if (popConstraints.size() > i) {
                objTagged = ASN1TaggedObject.getInstance(popConstraints.getObjectAt(i));
                if (objTagged.getTagNo() == 1) {
                    checkMode = ASN1Enumerated.getInstance(objTagged.getObject());
                    i++;
                }
            }
        }

        // The element at i must be a tagged object wrapping a sequence, or the casts throw
        // ClassCastException.
        ASN1Sequence appData = (ASN1Sequence) ((ASN1TaggedObject) popConstraints.getObjectAt(i)).getObject();

        // Element 0 is required. Besides an ASN1Sequence it accepts an already built
        // FilterDictionaryEntry; any other type raises IllegalArgumentException with the
        // unknown-instance message.
        obj = appData.getObjectAt(0);
        if (obj instanceof FilterDictionaryEntry) {
            header = (FilterDictionaryEntry) obj;
        } else if (obj instanceof ASN1Sequence) {
            header = new FilterDictionaryEntry((ASN1Sequence) obj);
        } else {
            throw new IllegalArgumentException(MensagensPdf.getInstancia().getString(
                    "excecao.signer.pdf.instaciaObjeto.desconhecido", obj.getClass().toString()));
        }

        // Indices 1 and 2 are read together, so appData must hold either one element or at least
        // three.
        if (appData.size() > 1) {
            descriptor = AtributosDss.fromObject(appData.getObjectAt(1));
            timestamp = FilterDictionary.fromObject(appData.getObjectAt(2));
        }

        // Defaults apply only after all parsing, so explicit tagged values win: a missing sigLevel
        // becomes 1 and a missing checkMode becomes 0.
        if (sigLevel == null) {
            sigLevel = new ASN1Enumerated(1);
        }
        if (checkMode == null) {
            checkMode = new ASN1Enumerated(0);
        }
    }

    /**
     * Retorna um objeto PolicyConstraints.
     *
     * @param obj
     * @return instância de PolicyConstraints
     */
	private static PolicyConstraints from(Object obj) {
        if (obj instanceof PolicyConstraints) {
            return (PolicyConstraints) obj;
        }

        if (obj instanceof ASN1Sequence) {
            return new PolicyConstraints((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException(MensagensPdf.getInstancia().getString(
                "excecao.signer.pdf.instaciaObjeto.desconhecido", obj.getClass().toString()));
    }

    /**
     * @return the critical
     */
	private DERBoolean getCritical() {
        return critical;
    }

    /**
     * @return the issuer
     */
	private OidListHolder getIssuer() {
        return issuer;
    }

    /**
     * @return the subject
     */
	private OidListHolder getSubject() {
        return subject;
    }

    /**
     * @return the sigLevel
     */
	private ASN1Enumerated getSigLevel() {
        return sigLevel;
    }

    /**
     * @return the checkMode
     */
	private ASN1Enumerated getCheckMode() {
        return checkMode;
    }

    /**
     * @return the header
     */
	private FilterDictionaryEntry getHeader() {
        return header;
    }

    /**
     * @return the descriptor
     */
	private AtributosDss getDescriptor() {
        return descriptor;
    }

    /**
     * @return the timestamp
     */
	private FilterDictionary getTimestamp() {
        return timestamp;
    }
}
