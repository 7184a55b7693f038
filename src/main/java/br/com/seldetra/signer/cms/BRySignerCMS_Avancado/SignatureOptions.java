package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * After construction level and mode are never null; flag is null when the sequence does not start
 * with a boolean.
 */
public final class SignatureOptions {
	public ASN1Boolean flag;
	public final OptionalOidList first;
	public final OptionalOidList second;
	public ASN1Enumerated level;
	public ASN1Enumerated mode;

	SignatureOptions(ASN1Sequence signatureOptionsSequence) {
		// Tracks whether the boolean was present. With it, the two lists sit at 1 and 2; without
		// it, at 0 and 1.
		int index = 0;

		Object rawItem = signatureOptionsSequence.getObjectAt(0);
		if (rawItem instanceof ASN1Boolean)
		{
			this.flag = (ASN1Boolean)rawItem;
			index++;
		}

		this.first = OptionalOidList.parse(signatureOptionsSequence.getObjectAt(index++));
		this.second = OptionalOidList.parse(signatureOptionsSequence.getObjectAt(index++));

		if (signatureOptionsSequence.size() > index)
		{
			ASN1TaggedObject taggedObject = ASN1TaggedObject.getInstance(signatureOptionsSequence.getObjectAt(index));
			// With another tag, index stays put so the same element is tried as [1].
			if (taggedObject.getTagNo() == 0)
			{
				this.level = ASN1Enumerated.getInstance(taggedObject.getObject());
				index++;
			}

			if (signatureOptionsSequence.size() > index)
			{
				taggedObject = ASN1TaggedObject.getInstance(signatureOptionsSequence.getObjectAt(index));
				// Any tag other than 1 here is ignored and mode takes its default.
				if (taggedObject.getTagNo() == 1)
					this.mode = ASN1Enumerated.getInstance(taggedObject.getObject());
			}
		}

		// Defaults for the optional tagged values when absent
		if (this.level == null)
			this.level = new ASN1Enumerated(1);

		if (this.mode == null)
			this.mode = new ASN1Enumerated(0);
	}

	/**
	 * An existing instance is returned unchanged.
	 */
	private static SignatureOptions getInstance(Object reference) {
		if (reference instanceof SignatureOptions)
			return (SignatureOptions)reference;

		if (reference instanceof ASN1Sequence)
			return new SignatureOptions((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
			"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private ASN1Boolean getFlag()
	{
		return this.flag;
	}

	private OptionalOidList getFirst()
	{
		return this.first;
	}

	private OptionalOidList getSecond()
	{
		return this.second;
	}

	private ASN1Enumerated getLevel()
	{
		return this.level;
	}

	private ASN1Enumerated getMode()
	{
		return this.mode;
	}
}
