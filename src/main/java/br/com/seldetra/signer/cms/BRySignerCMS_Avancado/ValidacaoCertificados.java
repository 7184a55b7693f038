package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Both elements are required: trust anchors at 0, then the revocation requirement at 1; later
 * elements are ignored.
 */
public final class ValidacaoCertificados {
	public final CertificateSet ancoras;
	public final RequisitoRevogacao requisito;

	ValidacaoCertificados(ASN1Sequence sequencia) {
		this.ancoras = CertificateSet.getInstance(sequencia.getObjectAt(0));
		this.requisito = RequisitoRevogacao.parse(sequencia.getObjectAt(1));
	}

	/**
	 * Only raw sequences are accepted; an existing ValidacaoCertificados throws.
	 */
	private static ValidacaoCertificados getInstance(Object reference) {
		if (reference instanceof ASN1Sequence)
			return new ValidacaoCertificados((ASN1Sequence)reference);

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
