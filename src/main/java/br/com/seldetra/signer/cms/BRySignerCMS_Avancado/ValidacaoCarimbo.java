/*
 * Parses a timestamp validation sequence with two optional context-tagged elements: trust anchors
 * under [0] and a revocation requirement under [1]. A missing element leaves its field null.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

public final class ValidacaoCarimbo {
	public CertificateSet ancoras;
	public RequisitoRevogacao requisito;

	ValidacaoCarimbo(ASN1Sequence sequencia) {
		int index = 0;
		ASN1TaggedObject taggedObject;

		if (sequencia.size() > 0)
		{
			taggedObject = ASN1TaggedObject.getInstance(sequencia.getObjectAt(index));
			if (taggedObject.getTagNo() == 0)
			{
				this.ancoras = CertificateSet.getInstance(taggedObject.getObject());
				index++;
			}
		}

		// index is 1 only if [0] was consumed. For a one-element sequence holding only [1], the
		// first check fails, index stays 0, and that same element is read here as the requirement.
		if (sequencia.size() > index)
		{
			taggedObject = ASN1TaggedObject.getInstance(sequencia.getObjectAt(index));
			// Any other tag is ignored, leaving requisito null.
			if (taggedObject.getTagNo() == 1)
				this.requisito = RequisitoRevogacao.parse(taggedObject.getObject());
		}
	}

	private static ValidacaoCarimbo getInstance(Object reference) {
		if(reference instanceof ASN1Sequence)
			return new ValidacaoCarimbo((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private CertificateSet getAncoras()
	{
		return this.ancoras;
	}

	private RequisitoRevogacao getRequisito()
	{
		return this.requisito;
	}
}
