package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Politicas de certificado aceitas para uma ancora confiavel (acceptablePolicySet).
 */
public final class RevocationResponses {

	public final List<ASN1ObjectIdentifier> oids = new ArrayList<ASN1ObjectIdentifier>();

	RevocationResponses(ASN1Sequence seq) {
		for (int i = 0; i < seq.size(); i++) {
			oids.add(ASN1ObjectIdentifier.getInstance(seq.getObjectAt(i)));
		}
	}

	public static RevocationResponses getInstance(Object obj) {
		if (obj instanceof RevocationResponses) {
			return (RevocationResponses) obj;
		} else if (obj instanceof ASN1Sequence) {
			return new RevocationResponses((ASN1Sequence) obj);
		}
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{obj.getClass().toString()}));
	}
}
