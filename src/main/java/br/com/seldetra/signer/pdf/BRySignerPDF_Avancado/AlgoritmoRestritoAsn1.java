/*
 * Parses an ASN.1 sequence into an algorithm OID and an optional key-length integer. getInstance
 * passes existing instances through and rejects any other input.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Algoritmo aceito e tamanho minimo de chave opcional (AlgAndLength).
 */
public final class AlgoritmoRestritoAsn1 {

	public final ASN1ObjectIdentifier oid;
	public ASN1Integer tamanhoChave;

	private AlgoritmoRestritoAsn1(ASN1Sequence seq) {
		oid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
		// The key length is read only when a second element exists and is an INTEGER. Otherwise
		// tamanhoChave stays null.
		if (seq.size() > 1 && seq.getObjectAt(1) instanceof ASN1Integer) {
			tamanhoChave = ASN1Integer.getInstance(seq.getObjectAt(1));
		}
	}

	public static AlgoritmoRestritoAsn1 getInstance(Object obj) {
		if (obj instanceof AlgoritmoRestritoAsn1) {
			return (AlgoritmoRestritoAsn1) obj;
		} else if (obj instanceof ASN1Sequence) {
			return new AlgoritmoRestritoAsn1((ASN1Sequence) obj);
		}
		// A null obj fails here with NullPointerException on getClass.
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{obj.getClass().toString()}));
	}
}
