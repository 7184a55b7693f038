/*
 * Builds the verifier rules that RegrasAssinatura reads from its element 1, holding one
 * OptionalOidList parsed from element 0.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Only element 0 is read; later elements are ignored.
 */
public final class RegrasVerificador {
	public final OptionalOidList atributosNaoAssinados;

	RegrasVerificador(ASN1Sequence sequencia) {
		// An empty sequence makes getObjectAt throw.
		this.atributosNaoAssinados = OptionalOidList.parse(sequencia.getObjectAt(0));
	}

	/**
	 * An existing instance is returned unchanged.
	 */
	private static RegrasVerificador getInstance(Object reference) {
		if (reference instanceof RegrasVerificador)
			return (RegrasVerificador)reference;

		if (reference instanceof ASN1Sequence)
			return new RegrasVerificador((ASN1Sequence)reference);

		// Any other type ends here; a null reference throws NullPointerException while the message
		// is built.
		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private OptionalOidList getAtributosNaoAssinados()
	{
		return this.atributosNaoAssinados;
	}
}
