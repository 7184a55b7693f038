/*
 * Wraps a sequence whose first element, when tagged [0], holds a list of entries that is parsed
 * into an EntryListHolder. getInstance is the entry point: it returns an existing holder
 * unchanged, builds one from a sequence, and rejects every other type with
 * IllegalArgumentException.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1Primitive;

public final class AttributeSetHolder {
	/**
	 * Stays null when the sequence is empty or when element 0 carries a tag other than 0.
	 */
	public EntryListHolder attributeList;

	private AttributeSetHolder(ASN1Sequence wrappedObj) {
		if (wrappedObj.size() > 0) {
	    	// Only element 0 is examined; any further elements of the sequence are ignored.
	    	ASN1TaggedObject tagObjects = ASN1TaggedObject.getInstance(wrappedObj.getObjectAt(0));

			if (tagObjects.getTagNo() == 0 ){
				ASN1Primitive obj = tagObjects.getObject();
				if ((Object) obj instanceof EntryListHolder) {
					EntryListHolder entryList = (EntryListHolder) (Object) obj;
					attributeList = entryList;
				}
				else if (obj instanceof ASN1Sequence) {
					EntryListHolder entryList = new EntryListHolder((ASN1Sequence)obj);
					attributeList = entryList;
				}
				else
					throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
			}
		}

	}	

	public static AttributeSetHolder getInstance(Object wrappedObj) {

        if (wrappedObj instanceof AttributeSetHolder) {
            return (AttributeSetHolder) wrappedObj;
        }
        if (wrappedObj instanceof ASN1Sequence) {
        	return new AttributeSetHolder((ASN1Sequence) wrappedObj);
        }

        throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", wrappedObj.getClass().toString()));
    }
	
	private EntryListHolder getAttributeList() {
		return attributeList;
	}

}
