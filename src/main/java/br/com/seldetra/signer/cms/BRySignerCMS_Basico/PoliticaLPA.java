/*
 * Parses an ASN.1 sequence into public fields, read strictly by position: a TimePeriod, an
 * optional Time, an object identifier, an IA5 string and an OtherHashAlgAndValue.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.esf.OtherHashAlgAndValue;

public final class PoliticaLPA
{
	public final TimePeriod             algorithm; //required
	public Time                         time; //OPTIONAL
	public final DERObjectIdentifier identifier; //required
	public final DERIA5String           uri; //required
	public final OtherHashAlgAndValue   hashAlgAndValue; //required

	PoliticaLPA(
		ASN1Sequence seq)
	{
		int nextEntry = 0;
		// nextEntry tracks the read position, and because time is optional, every later index
		// depends on whether it parsed.
		this.algorithm = TimePeriod.fromObject(seq.getObjectAt(nextEntry++));
		try
		{
			// With four elements, index 1 fails as a Time and nextEntry stays 1, so identifier,
			// uri and hash come from indexes 1, 2 and 3. With five elements, they come from
			// indexes 2, 3 and 4.
			time = Time.getInstance(seq.getObjectAt(nextEntry)); // might be optional
			nextEntry++;
		}
		catch (Exception ex)
		{
			// absent time: the entry is read as the identifier
		}
		identifier       = DERObjectIdentifier.getInstance(seq.getObjectAt(nextEntry++));
		uri              = DERIA5String.getInstance(seq.getObjectAt(nextEntry++));
		// A sequence shorter than required makes getObjectAt throw, and elements past the hash
		// entry are ignored.
		hashAlgAndValue  = OtherHashAlgAndValue.getInstance(seq.getObjectAt(nextEntry));
	}

	private static PoliticaLPA getInstance(Object object)
	{
		if(object instanceof PoliticaLPA)
		{
			return (PoliticaLPA)object;
		}
		else if(object instanceof ASN1Sequence)
		{
			return new PoliticaLPA((ASN1Sequence)object);
		}
		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", object.getClass().toString()));
	}

	/**
	 * @return the hashAlgAndValue
	 */
	private OtherHashAlgAndValue getHashAlgAndValue()
	{
		return hashAlgAndValue;
	}

	/**
	 * @return the identifier
	 */
	private DERObjectIdentifier getIdentifier()
	{
		return identifier;
	}

	/**
	 * @return the uri
	 */
	private DERIA5String getUri()
	{
		return uri;
	}

	/**
	 * @return the time
	 */
	private Time getTime()
	{
		return time;
	}

	/**
	 * @return the algorithm
	 */
	private TimePeriod getAlgorithm()
	{
		return algorithm;
	}

}
