package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Both elements are required: certificate set at 0, then the pair at 1; later elements are
 * ignored.
 */
public final class SignerSet {
	public final CertificateSet certificates;
	public final CertificateRefPair signers;

	SignerSet(ASN1Sequence signerSetSequence) {
		this.certificates = CertificateSet.getInstance(signerSetSequence.getObjectAt(0));
		this.signers = CertificateRefPair.parse(signerSetSequence.getObjectAt(1));
	}

	/**
	 * Only raw sequences are accepted; an existing SignerSet throws.
	 */
	private static SignerSet getInstance(Object reference) {
		if (reference instanceof ASN1Sequence)
			return new SignerSet((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private CertificateSet getCertificates()
	{
		return this.certificates;
	}

	private CertificateRefPair getSigners()
	{
		return this.signers;
	}
}
