/*
 * Parses a two-element ASN.1 sequence into the signer attributes and the verifier rules, which are
 * exposed through final public fields. An element of any other type raises
 * IllegalArgumentException, with a message looked up by key that names the element's class.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Both elements are required: signer attributes at 0, verifier rules at 1. Each is accepted already
 * parsed or as a raw sequence.
 */
public final class RegrasAssinatura {
	public final AtributosPolitica atributos;
	public final RegrasVerificador verificador;

	/**
	 * A sequence with fewer than two elements fails inside getObjectAt before any type check runs.
	 */
	RegrasAssinatura(ASN1Sequence sequencia) {
		Object rawItem = sequencia.getObjectAt(0);

		if (rawItem instanceof AtributosPolitica)
			this.atributos = (AtributosPolitica)rawItem;
		else if (rawItem instanceof ASN1Sequence)
			this.atributos = new AtributosPolitica((ASN1Sequence)rawItem);
		else
		{
			// A null element passes both instanceof tests and fails at getClass with
			// NullPointerException instead of reaching this message.
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{rawItem.getClass().toString()}));
		}

		// rawItem is reused for element 1. A failure here still throws, so no half-built object is
		// returned.
		rawItem = sequencia.getObjectAt(1);
		if (rawItem instanceof RegrasVerificador)
			this.verificador = (RegrasVerificador)rawItem;
		else if (rawItem instanceof ASN1Sequence)
			this.verificador = new RegrasVerificador((ASN1Sequence)rawItem);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{rawItem.getClass().toString()}));
		}
	}

	/**
	 * Only raw sequences are accepted; an existing RegrasAssinatura throws.
	 */
	private static RegrasAssinatura getInstance(Object reference) {
		if (reference instanceof ASN1Sequence)
			return new RegrasAssinatura((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
			"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private AtributosPolitica getAtributos()
	{
		return this.atributos;
	}

	private RegrasVerificador getVerificador()
	{
		return this.verificador;
	}
}
