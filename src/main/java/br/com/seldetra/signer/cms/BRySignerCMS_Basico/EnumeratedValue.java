/*
 * Reads the ASN.1 ENUMERATED at index 0 of a sequence and ignores any other elements. The
 * constructor is private, so getInstance is the entry point: it returns existing instances
 * unchanged and parses sequences.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREnumerated;

public final class EnumeratedValue {
    public final DEREnumerated value;

    private EnumeratedValue(ASN1Sequence sequence) {
        value = DEREnumerated.getInstance(sequence.getObjectAt(0));
    }

    /**
     * A null argument throws NullPointerException from obj.getClass().
     */
    public static EnumeratedValue getInstance(Object obj) {
		if (obj instanceof EnumeratedValue) {
			return (EnumeratedValue)obj;
		} 
		else if (obj instanceof ASN1Sequence) {
			return new EnumeratedValue((ASN1Sequence)obj);
		}
		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
	}

	private DEREnumerated getValue() {
		return value;
	}
}
