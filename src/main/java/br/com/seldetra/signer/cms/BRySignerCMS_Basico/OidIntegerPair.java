/*
 * Wraps an ASN.1 sequence whose first element is an object identifier and whose optional second
 * element is an integer, and exposes both as public fields.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObjectIdentifier;

public final class OidIntegerPair
{
	public final DERObjectIdentifier oid;
	public DERInteger intValue; // might be null

	OidIntegerPair(ASN1Sequence seq)
	{
		this.oid = DERObjectIdentifier.getInstance(seq.getObjectAt(0));
		// A one-element sequence leaves intValue unset, and any elements after the second are
		// ignored.
		if (seq.size() > 1) this.intValue = DERInteger.getInstance(seq.getObjectAt(1));
	}

	private static OidIntegerPair getInstance(Object object)
	{
		if(object instanceof OidIntegerPair)
		{
			return (OidIntegerPair)object;
		}
		else if(object instanceof ASN1Sequence)
		{
			return new OidIntegerPair((ASN1Sequence)object);
		}
		// Any other input type is rejected with a localized message naming its class, and a null
		// argument fails on getClass with a NullPointerException.
		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", object.getClass().toString()));
	}

	/**
	 * @return the oid
	 */
	private DERObjectIdentifier getOid()
	{
		return oid;
	}

	/**
	 * @return the intValue
	 */
	private DERInteger getIntValue()
	{
		return intValue;
	}

}
