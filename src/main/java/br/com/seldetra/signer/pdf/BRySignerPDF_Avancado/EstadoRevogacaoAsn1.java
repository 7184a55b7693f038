/*
 * Wraps the required revocation state of a RevReq sequence as an ASN1Enumerated. getInstance
 * returns an existing instance unchanged, parses an ASN1Sequence, and rejects anything else.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Requisito de revogacao (RevReq): o estado exigido e extensoes opcionais.
 */
public final class EstadoRevogacaoAsn1 {

	public final ASN1Enumerated estado;

	private EstadoRevogacaoAsn1(ASN1Sequence seq) {
		// Only element 0 is read. Any later extension elements are ignored, and an empty sequence
		// fails here.
		estado = ASN1Enumerated.getInstance(seq.getObjectAt(0));
	}

	public static EstadoRevogacaoAsn1 getInstance(Object obj) {
		if (obj instanceof EstadoRevogacaoAsn1) {
			return (EstadoRevogacaoAsn1) obj;
		} else if (obj instanceof ASN1Sequence) {
			return new EstadoRevogacaoAsn1((ASN1Sequence) obj);
		}
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{obj.getClass().toString()}));
	}
}
