/*
 * Builds a list of AlgoritmoRestritoItem objects from a sequence, one per element and in order,
 * passing each sequence element to the item's own constructor. The constructor is package-private
 * so that AttributeSetHolder can build a holder directly from the sequence inside a [0] tag.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;

public final class EntryListHolder {
	/**
	 * An empty sequence yields an empty list. An element of any other type throws
	 * IllegalArgumentException and stops the build.
	 */
	public final List<AlgoritmoRestritoItem> items = new ArrayList<AlgoritmoRestritoItem>();

	EntryListHolder(ASN1Sequence wrappedObj) {
        Enumeration enumeration = wrappedObj.getObjects();
        while (enumeration.hasMoreElements()) {
        	Object   obj = enumeration.nextElement();
        	AlgoritmoRestritoItem algoritmo;
				if (obj instanceof AlgoritmoRestritoItem)
				algoritmo = (AlgoritmoRestritoItem)obj;
			else if (obj instanceof ASN1Sequence)
				algoritmo = new AlgoritmoRestritoItem((ASN1Sequence)obj);
			else
				throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
			
        	items.add(algoritmo);
        }
	}
	
	private static EntryListHolder getInstance(Object wrappedObj) {

        if (wrappedObj instanceof EntryListHolder) {
            return (EntryListHolder) wrappedObj;
        }
        if (wrappedObj instanceof ASN1Sequence) {
        	return new EntryListHolder((ASN1Sequence) wrappedObj);
        }

        throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", wrappedObj.getClass().toString()));
    }
	
	private List<AlgoritmoRestritoItem> getItems() {
		return items;
	}

}
