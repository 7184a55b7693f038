package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;

/**
 * Wrapper para PolicyRevocation.
 *
 */
public final class PolicyRevocation {

    public final OidListHolder name;
    public AtributosDss commitment;
    public FilterDictionary timestamp;

    /**
     * Construtor de PolicyRevocation.
     *
     * @param policyEntry
     */
    /* default */ PolicyRevocation(ASN1Sequence policyEntry) {
        // Element 0 is the name OID list. Element 1, when present, must be a sequence of
        // extension sequences.
        name = OidListHolder.getInstance(policyEntry.getObjectAt(0));

        if (policyEntry.size() > 1) {
            ASN1Sequence appData = (ASN1Sequence) policyEntry.getObjectAt(1);

            ASN1ObjectIdentifier type;
            // Each extension starts with its OID. Only the DSS and timestamp OIDs are kept and
            // others are skipped. A repeated OID overwrites the earlier one, and a field stays
            // null if its extension is absent.
            for (int i = 0; i < appData.size(); i++) {
                ASN1Encodable obj = appData.getObjectAt(i);
                type = (ASN1ObjectIdentifier) ((ASN1Sequence) obj).getObjectAt(0);
                if (SignatureOids.oidExtensaoDss.getId().equals(type.getId())) {
                    commitment = AtributosDss.fromObject(obj);
                } else if (SignatureOids.oidExtensaoCarimbo.getId().equals(type.getId())) {
                    timestamp = FilterDictionary.fromObject(obj);
                }
            }
        }
    }

    /**
     * Retorna um objeto PolicyRevocation.
     *
     * @param obj
     * @return instância de PolicyRevocation
     */
	private static PolicyRevocation from(Object obj) {
        // An existing instance is returned unchanged and only a sequence is parsed. Null fails on
        // getClass inside the throw.
        if (obj instanceof PolicyRevocation) {
            return (PolicyRevocation) obj;
        }

        if (obj instanceof ASN1Sequence) {
            return new PolicyRevocation((ASN1Sequence) obj);
        }

        throw new IllegalArgumentException(MensagensPdf.getInstancia().getString(
                "excecao.signer.pdf.instaciaObjeto.desconhecido", obj.getClass().toString()));
    }

    /**
     * @return the name
     */
	private OidListHolder getName() {
        return name;
    }

    /**
     * @return the commitment
     */
	private AtributosDss getCommitment() {
        return commitment;
    }

    /**
     * @return the timestamp
     */
	private FilterDictionary getTimestamp() {
        return timestamp;
    }
}
