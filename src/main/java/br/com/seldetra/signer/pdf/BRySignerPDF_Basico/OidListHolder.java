/*
 * Reads a sequence of object identifiers into a list, keeping their order. getInstance passes
 * through an existing holder, wraps a sequence, and throws IllegalArgumentException for any other
 * type.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;

public final class OidListHolder {
	/**
	 * Stays null, not empty, when the sequence has no elements, so callers must check for null
	 * before iterating.
	 */
	public List<DERObjectIdentifier> oids = null;

	private OidListHolder(ASN1Sequence wrappedObj) {
		if (wrappedObj.size() > 0) {
			oids = new ArrayList<DERObjectIdentifier>();
			Enumeration enumeration = wrappedObj.getObjects();
			while (enumeration.hasMoreElements()) {
				// Each element must convert to an object identifier, or the whole constructor
				// fails.
				DERObjectIdentifier oid = DERObjectIdentifier.getInstance(enumeration.nextElement());
				oids.add(oid);
			}
		}
	}	

	public static OidListHolder getInstance(Object wrappedObj) {

        if (wrappedObj instanceof OidListHolder) {
            return (OidListHolder) wrappedObj;
        }
        if (wrappedObj instanceof ASN1Sequence) {
        	return new OidListHolder((ASN1Sequence) wrappedObj);
        }
        throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", wrappedObj.getClass().toString()));
    }
	
	private List<DERObjectIdentifier> getOids() {
		return oids;
	}

}
