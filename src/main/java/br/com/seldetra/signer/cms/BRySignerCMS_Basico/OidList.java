/*
 * Reads every element of a sequence as an object identifier into a list, in order. getInstance
 * returns existing instances unchanged and parses sequences.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;

public final class OidList
{
	public List<DERObjectIdentifier> oids;

	private OidList(ASN1Sequence sequence) {
		// For an empty sequence the list is never created, so oids stays null rather than empty.
		// An element that is not an OID fails in DERObjectIdentifier.getInstance.
		if(sequence.size() > 0){
			oids = new ArrayList<DERObjectIdentifier>();
			for(Enumeration<?> o = sequence.getObjects(); o.hasMoreElements();){
				DERObjectIdentifier obj = DERObjectIdentifier.getInstance(o.nextElement());
				oids.add(obj);
			}
		}
		
	}

	public static OidList getInstance(Object obj) {
		if (obj instanceof OidList) {
			return (OidList)obj;
		} 
		else if (obj instanceof ASN1Sequence) {
			return new OidList((ASN1Sequence)obj);
		}
		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
	}

	private List<DERObjectIdentifier> getOids() {
		return oids;
	}
	
}
