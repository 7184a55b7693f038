package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Every element is tagged. Order is fixed: content, digest algorithms, optional [2] certificates,
 * optional [3], then signer infos.
 */
public final class SignedData2 {
	public final SignedContent contentInfo;
	public final SignerSet digestAlgorithms;
	public OptionalSet certificates;
	public final SignedAttributeContainer signerInfos;

	SignedData2(ASN1Sequence signedDataSequence) {
		int index = 0;
		// The first two elements are taken by position; their tag numbers are not checked, but
		// each must wrap a sequence.
		ASN1Primitive primitive = ASN1TaggedObject.getInstance(signedDataSequence.getObjectAt(index++)).getObject();
		if (primitive instanceof ASN1Sequence)
			this.contentInfo = new SignedContent((ASN1Sequence)primitive);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{primitive.getClass().toString()}));
		}

		primitive = ASN1TaggedObject.getInstance(signedDataSequence.getObjectAt(index++)).getObject();
		if (primitive instanceof ASN1Sequence)
			this.digestAlgorithms = new SignerSet((ASN1Sequence)primitive);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{primitive.getClass().toString()}));
		}

		// At least one more element must follow, or getObjectAt throws. Without tag 2,
		// certificates stays null.
		ASN1TaggedObject taggedObject = ASN1TaggedObject.getInstance(signedDataSequence.getObjectAt(index));
		if (taggedObject.getTagNo() == 2) {
			primitive = taggedObject.getObject();
			if (primitive instanceof ASN1Sequence)
				this.certificates = new OptionalSet((ASN1Sequence) primitive);
			else {
				CmsMessages mensagens = CmsMessages.createMessages();
				throw new IllegalArgumentException(mensagens.getString(
					"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{primitive.getClass().toString()}));
			}

			// Advanced only when [2] was consumed, so otherwise the same element is tested for tag
			// 3.
			index++;
		}

		// An element tagged [3] is skipped without being parsed
		taggedObject = ASN1TaggedObject.getInstance(signedDataSequence.getObjectAt(index));
		if (taggedObject.getTagNo() == 3)
			index++;

		// Signer infos come from whatever element sits at index; its tag number is not checked.
		primitive = ASN1TaggedObject.getInstance(signedDataSequence.getObjectAt(index)).getObject();
		if (primitive instanceof ASN1Sequence)
			this.signerInfos = new SignedAttributeContainer((ASN1Sequence)primitive);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{primitive.getClass().toString()}));
		}
	}

	/**
	 * An existing instance is returned unchanged.
	 */
	private static SignedData2 getInstance(Object reference) {
		if (reference instanceof SignedData2)
			return (SignedData2)reference;

		if (reference instanceof ASN1Sequence)
			return new SignedData2((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
			"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private SignedContent getContentInfo()
	{
		return this.contentInfo;
	}

	private SignerSet getDigestAlgorithms()
	{
		return this.digestAlgorithms;
	}

	private OptionalSet getCertificates()
	{
		return this.certificates;
	}

	private SignedAttributeContainer getSignerInfos()
	{
		return this.signerInfos;
	}
}
