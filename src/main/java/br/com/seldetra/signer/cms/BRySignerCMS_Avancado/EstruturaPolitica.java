package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Sequence of algorithm identifier at 0, policy data at 1 and an optional octet-string hash
 * at 2.
 */
public final class EstruturaPolitica {
	public final AlgorithmIdentifier algoritmo;
	public final DadosPolitica dadosPolitica;
	public ASN1OctetString hash;

	public EstruturaPolitica(ASN1Sequence sequencia) {
		this.algoritmo = AlgorithmIdentifier.getInstance(sequencia.getObjectAt(0));

		Object rawItem = sequencia.getObjectAt(1);
		if (rawItem instanceof DadosPolitica)
			this.dadosPolitica = (DadosPolitica)rawItem;
		else if (rawItem instanceof ASN1Sequence)
			this.dadosPolitica = new DadosPolitica((ASN1Sequence)rawItem);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
					"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{rawItem.getClass().toString()}));
		}

		// With only two elements, hash stays null; a third element that is not an octet
		// string makes getInstance throw.
		if (sequencia.size() > 2)
			this.hash = ASN1OctetString.getInstance(sequencia.getObjectAt(2));
	}  

	/**
	 * Only raw sequences are accepted; passing an existing EstruturaPolitica throws.
	 */
	private static EstruturaPolitica getInstance(Object reference) {
		if (reference instanceof ASN1Sequence)
			return new EstruturaPolitica((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private AlgorithmIdentifier getAlgoritmo()
	{
		return this.algoritmo;
	}

	private DadosPolitica getDadosPolitica()
	{
		return this.dadosPolitica;
	}

	private ASN1OctetString getHash()
	{
		return this.hash;
	}
}
