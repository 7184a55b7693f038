/*
 * Turns an ASN1Sequence into a list of AlgoritmoRestritoAsn1 entries, one per element, in sequence
 * order. getInstance passes an existing instance through and parses a raw sequence.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Lista de algoritmos aceitos (AlgorithmConstraints).
 */
public final class ListaAlgoritmosRestritos {

	public final List<AlgoritmoRestritoAsn1> lista = new ArrayList<AlgoritmoRestritoAsn1>();

	private ListaAlgoritmosRestritos(ASN1Sequence seq) {
		// Each element goes through AlgoritmoRestritoAsn1.getInstance, so one unparsable element
		// aborts the whole list. An empty sequence gives an empty list.
		for (int i = 0; i < seq.size(); i++) {
			lista.add(AlgoritmoRestritoAsn1.getInstance(seq.getObjectAt(i)));
		}
	}

	public static ListaAlgoritmosRestritos getInstance(Object obj) {
		if (obj instanceof ListaAlgoritmosRestritos) {
			return (ListaAlgoritmosRestritos) obj;
		} else if (obj instanceof ASN1Sequence) {
			return new ListaAlgoritmosRestritos((ASN1Sequence) obj);
		}
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{obj.getClass().toString()}));
	}
}
