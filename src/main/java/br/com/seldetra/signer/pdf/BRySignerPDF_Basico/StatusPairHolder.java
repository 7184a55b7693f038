/*
 * Holds a required primary status taken from element 0 and an optional secondary status taken from
 * element 1, each parsed through EnumeratedHolder.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1Primitive;

public final class StatusPairHolder {
	public final EnumeratedHolder primaryStatus;
	public EnumeratedHolder secondaryStatus = null;

	private StatusPairHolder(ASN1Sequence wrappedObj) {
		// Element 0 must itself be a sequence, since EnumeratedHolder accepts nothing else.
		primaryStatus	= EnumeratedHolder.getInstance(wrappedObj.getObjectAt(0));
		// Element 1 must be a tagged object. Its tag number is not checked, and its content must
		// be a sequence or EnumeratedHolder throws. A one-element sequence leaves secondaryStatus
		// null.
		if (wrappedObj.size() > 1){
			ASN1TaggedObject tagObjects = ASN1TaggedObject.getInstance(wrappedObj.getObjectAt(1));
			ASN1Primitive derObject = tagObjects.getObject();
			secondaryStatus = EnumeratedHolder.getInstance(derObject);
		}
	}

	public static StatusPairHolder getInstance(Object wrappedObj) {

        if (wrappedObj instanceof StatusPairHolder) {
            return (StatusPairHolder) wrappedObj;
        }
        if (wrappedObj instanceof ASN1Sequence) {
        	return new StatusPairHolder((ASN1Sequence) wrappedObj);
        }

        throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", wrappedObj.getClass().toString()));
    }
	
	private EnumeratedHolder getPrimaryStatus() {
		return primaryStatus;
	}

	private EnumeratedHolder getSecondaryStatus() {
		return secondaryStatus;
	}

}
