/*
 * Pairs a TimePeriod built by TimePeriod.fromObject from element 0 with a SignerDataStructure from
 * element 1. Element 1 may already be a SignerDataStructure or a sequence to parse; any other type
 * raises IllegalArgumentException, and later elements are ignored.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1Sequence;

public final class SignerStructure
{
	public final TimePeriod signerType;
    public final SignerDataStructure details;

	SignerStructure(ASN1Sequence sequence) {
		signerType = TimePeriod.fromObject(sequence.getObjectAt(0));
		Object obj = sequence.getObjectAt(1);
		if (obj instanceof SignerDataStructure) {
			details = (SignerDataStructure)obj;
		} else if (obj instanceof ASN1Sequence) {
			details = new SignerDataStructure((ASN1Sequence)obj);
		} else {
			throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
		}
	}

	/**
	 * Returns an existing instance unchanged, parses sequences, and rejects every other type.
	 */
	private static SignerStructure getInstance(Object obj) {
		if (obj instanceof SignerStructure) {
			return (SignerStructure)obj;
		} 
		else if (obj instanceof ASN1Sequence) {
			return new SignerStructure((ASN1Sequence)obj);
		}
		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
	}

	private TimePeriod getSignerType() {
		return signerType;
	}

	private SignerDataStructure getDetails() {
		return details;
	}

}
