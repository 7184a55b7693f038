package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * Representa uma lista com identificadores de objetos.
 * <p>
 * Formato ASN.1: <blockquote>
 *
 * <pre>
 *  ListaIdentificadores ::= SEQUENCE OF OBJECT IDENTIFIER
 * 
 * </pre>
 *
 * </blockquote>
 *
 *
 *
 */
public final class ListaIdentificadores
{

	/**
	 * The reference is final, but the list itself can still be modified by callers.
	 */
	public final List<DERObjectIdentifier> oids;

	/**
	 * Construtor.
	 */
	ListaIdentificadores(final ASN1Sequence sequencia)
	{
		super();
		oids = new ArrayList<>();

		// Input order is kept and an empty sequence yields an empty list. Each element must be an
		// OID, or getInstance throws IllegalArgumentException.
		for (final Enumeration<?> e = sequencia.getObjects(); e
		        .hasMoreElements();)
		{
			final DERObjectIdentifier oid =
			        DERObjectIdentifier.getInstance(e.nextElement());

			oids.add(oid);
		}
	}

	/**
	 * Retorna a instância do objeto contido em {@code item}. Se {@code item}
	 * for uma instância de {@link ListaIdentificadores}, ela mesma é retornada,
	 * se for uma instância de {@link ASN1Sequence}, a estrutura é decodificada
	 * e uma nova instância é criada. Se não for possível determinar o tipo da
	 * instantiação, uma exceção será lançada.
	 *
	 *
	 */
	private static ListaIdentificadores converterObjeto(
	        final Object item)
	{
		// A null item passes neither test and throws NullPointerException when building the
		// message below.
		if (item instanceof ListaIdentificadores)
		{
			return (ListaIdentificadores) item;
		}
		else if (item instanceof ASN1Sequence)
		{
			return new ListaIdentificadores((ASN1Sequence) item);
		}

		throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString(
		        "excecao.signer.cades.instaciaObjeto.desconhecido",
		        item.getClass().toString()));
	}

	private List<DERObjectIdentifier> getOids()
	{
		return oids;
	}
}
