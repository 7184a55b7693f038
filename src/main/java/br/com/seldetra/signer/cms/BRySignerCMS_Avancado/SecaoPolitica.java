/*
 * Parses a policy-section sequence into a validity TimePeriod and a RegrasValidacao. The rules
 * element is taken as is when already parsed or built from a raw sequence; any other type raises
 * IllegalArgumentException naming its class.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Element 0 is the validity period and element 1 the validation rules; any later elements are ignored.
 */
public final class SecaoPolitica {
	public final TimePeriod validade;
	public final RegrasValidacao regras;

	SecaoPolitica(ASN1Sequence sequencia) {
		this.validade = TimePeriod.getInstance(sequencia.getObjectAt(0));

		// A one-element sequence fails inside getObjectAt, after validade is already parsed.
		Object rawItem = sequencia.getObjectAt(1);
		if (rawItem instanceof RegrasValidacao)
			this.regras = (RegrasValidacao)rawItem;
		else if (rawItem instanceof ASN1Sequence)
			this.regras = new RegrasValidacao((ASN1Sequence)rawItem);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{rawItem.getClass().toString()}));
		}
	}

	/**
	 * Unlike RegrasAssinatura's lookup, an existing SecaoPolitica is returned unchanged; a null
	 * reference fails at getClass.
	 */
	private static SecaoPolitica getInstance(Object reference) {
		if (reference instanceof SecaoPolitica)
			return (SecaoPolitica)reference;

		if (reference instanceof ASN1Sequence)
			return new SecaoPolitica((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
			"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private TimePeriod getValidade()
	{
		return this.validade;
	}

	private RegrasValidacao getRegras()
	{
		return this.regras;
	}
}
