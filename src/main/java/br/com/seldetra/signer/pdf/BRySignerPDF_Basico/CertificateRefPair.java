/*
 * Reads a two-element ASN.1 sequence into an identifier holder and a digest holder. Each slot
 * takes either an already-built holder or a nested sequence, which is parsed on the spot. Elements
 * after the second are ignored. A sequence with fewer than two elements fails in getObjectAt
 * before both fields are set.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encodable;

/*
 * A representation of the CertificateRefPair:
 *
 *   CertificateRefPair ::= SEQUENCE {
 *     certificateId EssCertIdentifier,
 *     policyId      DigestHolder
 *   }
 *
 * This holder is supposed to be constructed from input of either a
 * CertificateRefPair or a ASN1Sequence of the above structure.
 *
 */
public final class CertificateRefPair {
    public final EssCertIdentifier certificateId;
    public final DigestHolder policyId;


    CertificateRefPair(ASN1Sequence sequence) {
        Object objetoASN1 = sequence.getObjectAt(0);
        // Anything other than the two accepted kinds is rejected with an IllegalArgumentException
        // whose localized message carries the element's runtime class name; the second slot below
        // follows the same rule.
        if (objetoASN1 instanceof EssCertIdentifier)
            certificateId = (EssCertIdentifier) objetoASN1;
        else if (objetoASN1 instanceof  ASN1Sequence)
            certificateId = new EssCertIdentifier((ASN1Sequence) objetoASN1);
        else
            throw new IllegalArgumentException(MensagensCms.getCmsMessages().
                    getString("excecao.signer.cades.instaciaObjeto.desconhecido",
                            objetoASN1.getClass().toString()));

        objetoASN1 = sequence.getObjectAt(1);
        if (objetoASN1 instanceof DigestHolder)
            policyId = (DigestHolder) objetoASN1;
        else if (objetoASN1 instanceof  ASN1Sequence)
            policyId = new DigestHolder((ASN1Sequence) objetoASN1);
        else
            throw new IllegalArgumentException(MensagensCms.getCmsMessages().
                    getString("excecao.signer.cades.instaciaObjeto.desconhecido",
                            objetoASN1.getClass().toString()));
    }

    /**
     * An existing holder is returned as the same instance, not rebuilt; only a raw sequence
     * triggers parsing.
     */
    private static CertificateRefPair getInstance(Object obj)
    {
        if (obj instanceof CertificateRefPair) return (CertificateRefPair) obj;

        if (obj instanceof ASN1Sequence) return new CertificateRefPair((ASN1Sequence) obj);

        throw new IllegalArgumentException(MensagensCms.getCmsMessages().
                getString("excecao.signer.cades.instaciaObjeto.desconhecido",
                        obj.getClass().toString()));
    }

    private EssCertIdentifier getCertificateId() {
        return certificateId;
    }

    private DigestHolder getPolicyId() {
        return policyId;
    }
}
