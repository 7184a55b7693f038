package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Element 0 is the time period and element 1 the signed data; any later elements are ignored.
 */
public final class SignatureInfo {
	public final TimePeriod timestamps;
	public final SignedData2 signedData;

	SignatureInfo(ASN1Sequence signatureSequence) {
		// A non-sequence element 0 throws inside TimePeriod.getInstance before element 1 is read.
		this.timestamps = TimePeriod.getInstance(signatureSequence.getObjectAt(0));

		Object rawItem = signatureSequence.getObjectAt(1);
		if (rawItem instanceof SignedData2)
			this.signedData = (SignedData2)rawItem;
		else if (rawItem instanceof ASN1Sequence)
			this.signedData = new SignedData2((ASN1Sequence)rawItem);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{rawItem.getClass().toString()}));
		}
	}

	/**
	 * An existing instance is returned unchanged.
	 */
	private static SignatureInfo getInstance(Object reference) {
		if (reference instanceof SignatureInfo)
			return (SignatureInfo)reference;

		if (reference instanceof ASN1Sequence)
			return new SignatureInfo((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
			"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private TimePeriod getTimestamps()
	{
		return this.timestamps;
	}

	private SignedData2 getSignedData()
	{
		return this.signedData;
	}
}
