/*
 * Wraps a sequence whose first element is an ASN.1 enumerated status, read with Bouncy Castle's
 * getInstance; any further elements are ignored. getInstance returns an existing Status unchanged,
 * parses a sequence, and throws a localized IllegalArgumentException for anything else.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Sequence;

public final class Status {
	public final ASN1Enumerated status;

	private Status(ASN1Sequence statusSequence) {
		this.status = ASN1Enumerated.getInstance(statusSequence.getObjectAt(0));
	}

	public static Status getInstance(Object reference) {
		if (reference instanceof Status)
			return (Status)reference;

		if (reference instanceof ASN1Sequence)
			return new Status((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
			"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private ASN1Enumerated getStatus()
	{
		return this.status;
	}
}
