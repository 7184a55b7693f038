package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Requisito de revogacao (RevReq): o estado exigido e extensoes opcionais.
 */
public final class PurposeCode {

	public final ASN1Enumerated estado;

	private PurposeCode(ASN1Sequence seq) {
		estado = ASN1Enumerated.getInstance(seq.getObjectAt(0));
	}

	public static PurposeCode getInstance(Object obj) {
		if (obj instanceof PurposeCode) {
			return (PurposeCode) obj;
		} else if (obj instanceof ASN1Sequence) {
			return new PurposeCode((ASN1Sequence) obj);
		}
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{obj.getClass().toString()}));
	}
}
