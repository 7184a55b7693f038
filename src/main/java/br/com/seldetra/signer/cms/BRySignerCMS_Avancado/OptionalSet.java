package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Both fields are optional; an empty sequence leaves both null.
 */
public final class OptionalSet {
	public CertificateSet certificates;
	public CertificateRefPair revocations;

	OptionalSet(ASN1Sequence optionalSetSequence) {
		int index = 0;
		ASN1TaggedObject taggedObject;

		if (optionalSetSequence.size() > 0)
		{
			taggedObject = ASN1TaggedObject.getInstance(optionalSetSequence.getObjectAt(index));
			// With another tag, index stays 0 so the same element is tried as [1].
			if (taggedObject.getTagNo() == 0)
			{
				this.certificates = CertificateSet.getInstance(taggedObject.getObject());
				index++;
			}
		}

		if (optionalSetSequence.size() > index)
		{
			taggedObject = ASN1TaggedObject.getInstance(optionalSetSequence.getObjectAt(index));
			// Any other tag is ignored, leaving revocations null.
			if (taggedObject.getTagNo() == 1)
				this.revocations = CertificateRefPair.parse(taggedObject.getObject());
		}
	}

	/**
	 * Only raw sequences are accepted.
	 */
	private static OptionalSet getInstance(Object reference) {
		if(reference instanceof ASN1Sequence)
			return new OptionalSet((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private CertificateSet getCertificates()
	{
		return this.certificates;
	}

	private CertificateRefPair getRevocations()
	{
		return this.revocations;
	}
}
