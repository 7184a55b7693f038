package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Only element 0 is read; later elements are ignored.
 */
public final class DigestHolder {
	public final OptionalOidList digest;

	DigestHolder(ASN1Sequence digestListSequence) {
		this.digest = OptionalOidList.parse(digestListSequence.getObjectAt(0));
	}

	/**
	 * An existing instance is returned unchanged.
	 */
	private static DigestHolder getInstance(Object reference) {
		if (reference instanceof DigestHolder)
			return (DigestHolder)reference;

		if (reference instanceof ASN1Sequence)
			return new DigestHolder((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private OptionalOidList getDigest()
	{
		return this.digest;
	}
}
