/*
 * Keeps only the signer algorithm list carried under tag 0 in the first element of an
 * AlgorithmConstraintSet sequence. getInstance reuses an existing instance and parses a raw
 * sequence.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Restricoes de algoritmos (AlgorithmConstraintSet): algoritmos do signatario em [0].
 */
public final class RestricoesAlgoritmos {

	public ListaAlgoritmosRestritos algoritmos;

	private RestricoesAlgoritmos(ASN1Sequence seq) {
		if (seq.size() > 0) {
			ASN1TaggedObject tag = ASN1TaggedObject.getInstance(seq.getObjectAt(0));
			// An empty sequence, or a first element with another tag, leaves algoritmos null.
			// Later elements are never read.
			if (tag.getTagNo() == 0) {
				algoritmos = ListaAlgoritmosRestritos.getInstance(tag.getObject());
			}
		}
	}

	public static RestricoesAlgoritmos getInstance(Object obj) {
		if (obj instanceof RestricoesAlgoritmos) {
			return (RestricoesAlgoritmos) obj;
		} else if (obj instanceof ASN1Sequence) {
			return new RestricoesAlgoritmos((ASN1Sequence) obj);
		}
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{obj.getClass().toString()}));
	}
}
