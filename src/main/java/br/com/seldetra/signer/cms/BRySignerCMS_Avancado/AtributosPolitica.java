/*
 * Parses a positional ASN.1 sequence of signing rules. The sequence holds an optional leading
 * boolean, two mandatory OID lists for signed and unsigned attributes, and then optional tagged
 * [0] and [1] enumerated values. index tracks where the next element starts, so each optional
 * element that is present shifts the ones after it.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * After construction referenciaEnum and informacaoEnum are never null; assinaturaAttached is null
 * when the sequence does not start with a boolean.
 */
public final class AtributosPolitica {
	public ASN1Boolean assinaturaAttached;
	public final OptionalOidList atributosAssinados;
	public final OptionalOidList atributosNaoAssinados;
	public ASN1Enumerated referenciaEnum;
	public ASN1Enumerated informacaoEnum;

	AtributosPolitica(ASN1Sequence sequencia) {
		int index = 0;

		// A boolean at position 0 moves the OID lists to positions 1 and 2; for example, [TRUE, A,
		// B] leaves index at 3 after both lists, while [A, B] leaves it at 2.
		Object rawItem = sequencia.getObjectAt(0);
		if (rawItem instanceof ASN1Boolean)
		{
			this.assinaturaAttached = (ASN1Boolean)rawItem;
			index++;
		}

		this.atributosAssinados = OptionalOidList.parse(sequencia.getObjectAt(index++));
		this.atributosNaoAssinados = OptionalOidList.parse(sequencia.getObjectAt(index++));

		// Tagged values are read only when elements remain after the two lists; an element that is
		// not tagged makes ASN1TaggedObject.getInstance throw IllegalArgumentException.
		if (sequencia.size() > index)
		{
			ASN1TaggedObject taggedObject = ASN1TaggedObject.getInstance(sequencia.getObjectAt(index));
			// If the first tagged element is [1], referenciaEnum stays unset and index does not
			// move, so the same element is checked again below as informacaoEnum.
			if (taggedObject.getTagNo() == 0)
			{
				this.referenciaEnum = ASN1Enumerated.getInstance(taggedObject.getObject());
				index++;
			}

			if (sequencia.size() > index)
			{
				taggedObject = ASN1TaggedObject.getInstance(sequencia.getObjectAt(index));
				// Any tag other than 1 here is ignored and informacaoEnum takes its default.
				if (taggedObject.getTagNo() == 1)
					this.informacaoEnum = ASN1Enumerated.getInstance(taggedObject.getObject());
			}
		}

		// Defaults for the optional tagged values when absent
		if (this.referenciaEnum == null)
			this.referenciaEnum = new ASN1Enumerated(1);

		// Together with the referenciaEnum default above, these defaults follow the enum numbering
		// in ReferenciaCertificado (1 = signerOnly) and InformacaoCertificado (0 = none).
		if (this.informacaoEnum == null)
			this.informacaoEnum = new ASN1Enumerated(0);
	}

	/**
	 * An existing instance is returned as is and a sequence is parsed; any other type raises
	 * IllegalArgumentException with a localized message naming the class, and a null reference
	 * fails at getClass.
	 */
	private static AtributosPolitica getInstance(Object reference) {
		if (reference instanceof AtributosPolitica)
			return (AtributosPolitica)reference;

		if (reference instanceof ASN1Sequence)
			return new AtributosPolitica((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
			"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private ASN1Boolean getAssinaturaAttached()
	{
		return this.assinaturaAttached;
	}

	private OptionalOidList getAtributosAssinados()
	{
		return this.atributosAssinados;
	}

	private OptionalOidList getAtributosNaoAssinados()
	{
		return this.atributosNaoAssinados;
	}

	private ASN1Enumerated getReferenciaEnum()
	{
		return this.referenciaEnum;
	}

	private ASN1Enumerated getInformacaoEnum()
	{
		return this.informacaoEnum;
	}
}
