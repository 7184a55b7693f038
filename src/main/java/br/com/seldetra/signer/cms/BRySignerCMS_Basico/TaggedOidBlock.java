/*
 * Reads an ASN.1 sequence whose first element may carry a [0]-tagged OidPairList and stores it in
 * block. The constructor parses, and getInstance passes a raw sequence to it.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1Primitive;

public final class TaggedOidBlock
{
	/**
	 * Stays null when the sequence has no usable [0] element, so readers must check it.
	 */
	public OidPairList block;

	/**
	 * Only a first element tagged [0] is read. An empty sequence or any other tag number leaves
	 * block null, and later elements are ignored.
	 */
	TaggedOidBlock(ASN1Sequence seq)
	{
		if (seq.size() > 0)
		{
			// Fails inside BouncyCastle if the first element is not a tagged object.
			ASN1TaggedObject tageddObject = ASN1TaggedObject.getInstance(seq.getObjectAt(0));
			if (tageddObject.getTagNo() == 0)
			{
				ASN1Primitive object = tageddObject.getObject();
				// Tagged content that is already an OidPairList is kept as is, and a plain
				// sequence is wrapped in a new one.
				if((Object)object instanceof OidPairList)
				{
					this.block = (OidPairList)(Object)object;
				}
				else if(object instanceof ASN1Sequence)
				{
					this.block = new OidPairList((ASN1Sequence)object);
				}
				else
				{
					throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", object.getClass().toString()));
				}
			}
		}
	}

	/**
	 * An existing instance comes back unchanged, and any input that is neither an instance nor a
	 * sequence throws with the class name in the message.
	 */
	private static TaggedOidBlock getInstance(Object object)
	{
		if(object instanceof TaggedOidBlock)
		{
			return (TaggedOidBlock)object;
		}
		else if(object instanceof ASN1Sequence)
		{
			return new TaggedOidBlock((ASN1Sequence)object);
		}
		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", object.getClass().toString()));
	}

	/**
	 * @return the block
	 */
	private OidPairList getBlock()
	{
		return block;
	}

}
