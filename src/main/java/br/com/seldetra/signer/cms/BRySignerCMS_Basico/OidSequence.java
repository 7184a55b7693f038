/*
 * Collects the object identifiers of an ASN.1 sequence into a public list, keeping their encoded
 * order.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;

public final class OidSequence
{
	public final List<DERObjectIdentifier> oids = new ArrayList<DERObjectIdentifier>();

	OidSequence(ASN1Sequence seq)
	{
		Enumeration e = seq.getObjects();
		while(e.hasMoreElements())
		{
			// DERObjectIdentifier.getInstance converts each element, so a sequence holding
			// anything other than an OID makes construction throw, and an empty sequence gives an
			// empty list.
			DERObjectIdentifier oid = DERObjectIdentifier.getInstance(e.nextElement());
			oids.add(oid);
		}
	}

	private static OidSequence getInstance(Object object)
	{
		if(object instanceof OidSequence)
		{
			return (OidSequence)object;
		}
		else if(object instanceof ASN1Sequence)
		{
			return new OidSequence((ASN1Sequence)object);
		}
		// Unrecognised inputs are reported with a localized message that includes their class
		// name.
		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", object.getClass().toString()));
	}

	/**
	 * @return the oids
	 */
	private List<DERObjectIdentifier> getOids()
	{
		return oids;
	}

}
