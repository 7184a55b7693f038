/*
 * Turns an ASN.1 sequence of OID/integer sequences into an ordered list of OidIntegerPair objects,
 * each built by OidIntegerPair's sequence constructor.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;

public final class OidPairList
{
	public final List<OidIntegerPair> pairs = new ArrayList<OidIntegerPair>();

	OidPairList(ASN1Sequence seq)
	{
		// Elements are read in encoded order, so each pair keeps its position from the sequence,
		// and an empty sequence yields an empty list.
		Enumeration e = seq.getObjects();
		while(e.hasMoreElements())
		{
			Object object = e.nextElement();
			OidIntegerPair oip;
			if(object instanceof OidIntegerPair)
			{
				oip = (OidIntegerPair)object;
			}
			else if(object instanceof ASN1Sequence)
			{
				oip = new OidIntegerPair((ASN1Sequence)object); 
			}
			else
			{
				// The first element that is neither a pair nor a sequence aborts the whole
				// construction, so no partly filled list is returned.
				throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", object.getClass().toString()));
			}
			pairs.add(oip);
		}
	}

	private static OidPairList getInstance(Object object)
	{
		if(object instanceof OidPairList)
		{
			return (OidPairList)object;
		}
		else if(object instanceof ASN1Sequence)
		{
			return new OidPairList((ASN1Sequence)object);
		}
		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", object.getClass().toString()));
	}

	/**
	 * @return the pairs
	 */
	private List<OidIntegerPair> getPairs()
	{
		return pairs;
	}

}
