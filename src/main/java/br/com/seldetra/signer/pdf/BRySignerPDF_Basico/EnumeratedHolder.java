/*
 * Holds the enumerated value found at element 0 of a sequence. getInstance passes through an
 * existing holder, wraps a sequence, and throws for anything else. StatusPairHolder uses it for
 * both of its status fields.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEREnumerated;

public final class EnumeratedHolder {
	public final DEREnumerated value;

	private EnumeratedHolder(ASN1Sequence wrappedObj) {
		// Elements after index 0 are ignored. An empty sequence makes getObjectAt(0) fail.
		value	= DEREnumerated.getInstance(wrappedObj.getObjectAt(0));
	}

	public static EnumeratedHolder getInstance(Object wrappedObj) {

        if (wrappedObj instanceof EnumeratedHolder) {
            return (EnumeratedHolder) wrappedObj;
        }
        if (wrappedObj instanceof ASN1Sequence) {
        	return new EnumeratedHolder((ASN1Sequence) wrappedObj);
        }

        throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", wrappedObj.getClass().toString()));
    }
	
	private DEREnumerated getValue() {
		return value;
	}

}
