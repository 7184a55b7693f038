package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Representa um item da lista de algoritmos permitidos na política. Contém o
 * OID do algoritmo e opcionalmente o tamanho da chave.
 * <P>
 * Formato ASN.1: <blockquote>
 *
 * <pre>
 * AlgoritmoRestritoItem ::= SEQUENCE
 * {
 * 	oid DERObjectIdentifier,
 * 	tamanhoChave ASN1Integer OPTIONAL
 * }
 * </pre>
 *
 * </blockquote>
 *
 */
public final class AlgoritmoRestritoItem
{

	public final DERObjectIdentifier oid;

	/**
	 * This field is not final because it is only assigned when the sequence has a second element.
	 * Otherwise it stays null, which the parser checks before setting a key size.
	 */
	public ASN1Integer tamanhoChave;

	/**
	 * Construtor.
	 * 
	 * @param sequencia
	 *            Bloco contendo as informações necessárias
	 */
	AlgoritmoRestritoItem(final ASN1Sequence sequencia)
	{
		super();
		// Element 0 is mandatory, so an empty sequence throws. Any elements after index 1 are
		// ignored.
		oid = DERObjectIdentifier.getInstance(sequencia.getObjectAt(0));
		// The second element must be an INTEGER, or getInstance throws IllegalArgumentException.
		if (sequencia.size() > 1)
		{
			tamanhoChave =
			        ASN1Integer.getInstance(sequencia.getObjectAt(1));
		}
	}

	/**
	 * Retorna a instância do objeto contido em {@code item}. Se {@code item}
	 * for uma instância de {@link AlgoritmoRestritoItem}, ela mesma é retornada,
	 * se for uma instância de {@link ASN1Sequence}, a estrutura é decodificada
	 * e uma nova instância é criada. Se não for possível determinar o tipo da
	 * instantiação, uma exceção será lançada.
	 *
	 *
	 */
	private static AlgoritmoRestritoItem converterObjeto(
	        final Object item)
	{
		// A null item matches neither branch and throws NullPointerException when the message is
		// built.
		if (item instanceof AlgoritmoRestritoItem)
		{
			return (AlgoritmoRestritoItem) item;
		}
		else if (item instanceof ASN1Sequence)
		{
			return new AlgoritmoRestritoItem((ASN1Sequence) item);
		}

		throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString(
		        "excecao.signer.cades.instaciaObjeto.desconhecido",
		        item.getClass().toString()));
	}

	private DERObjectIdentifier getOid()
	{
		return oid;
	}

	private ASN1Integer getTamanhoChave()
	{
		return tamanhoChave;
	}
}
