/*
 * Collects the object identifiers of an ASN1Sequence, in order, into oids. getInstance returns an
 * existing instance as is, parses a raw sequence, and otherwise throws IllegalArgumentException
 * with a localized message.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Politicas de certificado aceitas para uma ancora confiavel (acceptablePolicySet).
 */
public final class PoliticasAceitasAsn1 {

	public final List<ASN1ObjectIdentifier> oids = new ArrayList<ASN1ObjectIdentifier>();

	PoliticasAceitasAsn1(ASN1Sequence seq) {
		for (int i = 0; i < seq.size(); i++) {
			oids.add(ASN1ObjectIdentifier.getInstance(seq.getObjectAt(i)));
		}
	}

	public static PoliticasAceitasAsn1 getInstance(Object obj) {
		if (obj instanceof PoliticasAceitasAsn1) {
			return (PoliticasAceitasAsn1) obj;
		} else if (obj instanceof ASN1Sequence) {
			return new PoliticasAceitasAsn1((ASN1Sequence) obj);
		}
		// A null argument reaches obj.getClass() and throws NullPointerException before the
		// message is built.
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{obj.getClass().toString()}));
	}
}
