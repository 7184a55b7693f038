/*
 * Reads a SigningPeriod sequence: element 0 is the required start time and the optional element 1
 * is the end. getInstance reuses an existing instance, parses a sequence and throws otherwise.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Periodo de validade (SigningPeriod): inicio e fim opcional.
 */
public final class Validade {

	public final ASN1GeneralizedTime inicio;
	public ASN1GeneralizedTime fim;

	private Validade(ASN1Sequence seq) {
		inicio = ASN1GeneralizedTime.getInstance(seq.getObjectAt(0));
		// With a single element, fim stays null. Elements after the second are ignored.
		if (seq.size() > 1) {
			fim = ASN1GeneralizedTime.getInstance(seq.getObjectAt(1));
		}
	}

	public static Validade getInstance(Object obj) {
		if (obj instanceof Validade) {
			return (Validade) obj;
		} else if (obj instanceof ASN1Sequence) {
			return new Validade((ASN1Sequence) obj);
		}
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{obj.getClass().toString()}));
	}
}
