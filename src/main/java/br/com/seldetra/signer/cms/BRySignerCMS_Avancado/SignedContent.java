package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Both elements are required: options at 0, digest holder at 1. Each is accepted already parsed or
 * as a raw sequence.
 */
public final class SignedContent {
	public final SignatureOptions signatureOptions;
	public final DigestHolder signerReference;

	SignedContent(ASN1Sequence signedContentSequence) {
		Object rawItem = signedContentSequence.getObjectAt(0);

		if (rawItem instanceof SignatureOptions)
			this.signatureOptions = (SignatureOptions)rawItem;
		else if (rawItem instanceof ASN1Sequence)
			this.signatureOptions = new SignatureOptions((ASN1Sequence)rawItem);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{rawItem.getClass().toString()}));
		}

		// Parsed only after the options succeed, so a bad element 0 is reported first.
		rawItem = signedContentSequence.getObjectAt(1);
		if (rawItem instanceof DigestHolder)
			this.signerReference = (DigestHolder)rawItem;
		else if (rawItem instanceof ASN1Sequence)
			this.signerReference = new DigestHolder((ASN1Sequence)rawItem);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{rawItem.getClass().toString()}));
		}
	}

	/**
	 * Only raw sequences are accepted; an existing SignedContent throws.
	 */
	private static SignedContent getInstance(Object reference) {
		if (reference instanceof ASN1Sequence)
			return new SignedContent((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
			"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private SignatureOptions getSignatureOptions()
	{
		return this.signatureOptions;
	}

	private DigestHolder getSignerReference()
	{
		return this.signerReference;
	}
}
