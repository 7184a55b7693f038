package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Sequence of algorithm identifier at 0, signer record at 1 and an optional octet-string signature
 * at 2.
 */
public final class SignerInfo2 {
	public final AlgorithmIdentifier digestAlgorithm;
	public final SignerRecord signerRecord;
	public ASN1OctetString signature;

	public SignerInfo2(ASN1Sequence signerInfoSequence) {
		this.digestAlgorithm = AlgorithmIdentifier.getInstance(signerInfoSequence.getObjectAt(0));

		Object rawItem = signerInfoSequence.getObjectAt(1);
		if (rawItem instanceof SignerRecord)
			this.signerRecord = (SignerRecord)rawItem;
		else if (rawItem instanceof ASN1Sequence)
			this.signerRecord = new SignerRecord((ASN1Sequence)rawItem);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
					"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{rawItem.getClass().toString()}));
		}

		// With only two elements, signature stays null; a third element that is not an octet
		// string makes getInstance throw.
		if (signerInfoSequence.size() > 2)
			this.signature = ASN1OctetString.getInstance(signerInfoSequence.getObjectAt(2));
	}  

	/**
	 * Only raw sequences are accepted; passing an existing SignerInfo2 throws.
	 */
	private static SignerInfo2 getInstance(Object reference) {
		if (reference instanceof ASN1Sequence)
			return new SignerInfo2((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private AlgorithmIdentifier getDigestAlgorithm()
	{
		return this.digestAlgorithm;
	}

	private SignerRecord getSignerRecord()
	{
		return this.signerRecord;
	}

	private ASN1OctetString getSignature()
	{
		return this.signature;
	}
}
