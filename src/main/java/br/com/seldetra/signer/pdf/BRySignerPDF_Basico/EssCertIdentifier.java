/*
 * Parses a certificate identifier sequence by walking it with a moving index. The index runs
 * through an optional leading boolean, two required holder elements, then optional context tags
 * [0] and [1] for reason and flag. Absent reason and flag fall back to enumerated 1 and 0, while
 * an absent boolean leaves critical null.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;

public final class EssCertIdentifier {
    public DERBoolean critical;
    public final OidListHolder certHash;
    public final OidListHolder issuerName;
    public ASN1Enumerated reason;
    public ASN1Enumerated flag;


    /**
     * The index i always points at the next unread element, so the boolean check shifts every
     * later position by one. For example, [BOOLEAN, A, B] gives certHash A, issuerName B and i =
     * 3.
     */
    EssCertIdentifier(ASN1Sequence sequence) {
        int i = 0;
        // O primeiro elemento, se for um booleano, e opcional
        ASN1Encodable objetoASN1 = sequence.getObjectAt(i++);
        if (objetoASN1 instanceof DERBoolean) {
            critical = (DERBoolean) objetoASN1;
            objetoASN1 = sequence.getObjectAt(i++);
        }

        certHash = OidListHolder.getInstance(objetoASN1);

        objetoASN1 = sequence.getObjectAt(i++);
        issuerName = OidListHolder.getInstance(objetoASN1);

        // Any element left after the two holders must be a tagged object, because
        // ASN1TaggedObject.getInstance rejects anything else.
        if (sequence.size() > i) {
            ASN1TaggedObject obj = ASN1TaggedObject.getInstance(sequence.getObjectAt(i));
            if (obj.getTagNo() == 0) {
                reason = ASN1Enumerated.getInstance(obj.getObject());
                i++;
            }

            // i moves forward only when tag [0] matched. A lone [1] element is therefore tested
            // again at the same position and still read as the flag, and tags other than 0 or 1
            // are silently skipped.
            if (sequence.size() > i) {
                obj = ASN1TaggedObject.getInstance(sequence.getObjectAt(i));
                if (obj.getTagNo() == 1) {
                    flag = ASN1Enumerated.getInstance(obj.getObject());
                }
            }
        }

        // These defaults apply only when the tag was missing, so a present [0] or [1] value always
        // wins.
        if (reason == null) {
            reason = new ASN1Enumerated(1);
        }

        if (flag == null) {
            flag = new ASN1Enumerated(0);
        }
    }

    private static EssCertIdentifier getInstance(Object obj)
    {
        if (obj instanceof EssCertIdentifier) return (EssCertIdentifier) obj;

        if (obj instanceof ASN1Sequence) return new EssCertIdentifier((ASN1Sequence) obj);

        throw new IllegalArgumentException(MensagensCms.getCmsMessages().
                getString("excecao.signer.cades.instaciaObjeto.desconhecido",
                        obj.getClass().toString()));
    }

    private DERBoolean getCritical() {
        return critical;
    }

    private OidListHolder getCertHash() {
        return certHash;
    }

    private OidListHolder getIssuerName() {
        return issuerName;
    }

    private ASN1Enumerated getReason() {
        return reason;
    }

    private ASN1Enumerated getFlag() {
        return flag;
    }
}
