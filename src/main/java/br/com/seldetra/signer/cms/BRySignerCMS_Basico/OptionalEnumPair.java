/*
 * Holds a required enumerated value from element 0 and an optional one from element 1. Both are
 * built by EnumeratedValue.getInstance, so each must be a sequence wrapping an ENUMERATED.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

public final class OptionalEnumPair
{
	public final EnumeratedValue primary;
	public EnumeratedValue secondary;

	private OptionalEnumPair(ASN1Sequence sequence) {
		 primary = EnumeratedValue.getInstance(sequence.getObjectAt(0));
		 if (sequence.size() > 1) {
			 // Element 1 is unwrapped from its tag whatever the tag number; for a one-element
			 // sequence secondary stays null.
			 secondary = EnumeratedValue.getInstance(ASN1TaggedObject.getInstance(sequence.getObjectAt(1)).getObject());
		 }
	}

	public static OptionalEnumPair getInstance(Object obj) {
		if (obj instanceof OptionalEnumPair) {
			return (OptionalEnumPair)obj;
		} 
		else if (obj instanceof ASN1Sequence) {
			return new OptionalEnumPair((ASN1Sequence)obj);
		}
		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
	}

	private EnumeratedValue getPrimary() {
		return primary;
	}

	private EnumeratedValue getSecondary() {
		return secondary;
	}
}
