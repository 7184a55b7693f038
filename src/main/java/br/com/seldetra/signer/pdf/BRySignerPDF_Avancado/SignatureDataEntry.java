package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

public final class SignatureDataEntry {
	public final TimestampRange identifier;
	public final EstruturaAssinaturaPdf details;

	/**
	 * Reads the identifier at index 0 and the details at index 1. Extra elements are ignored.
	 */
	SignatureDataEntry(ASN1Sequence sequence) {
		this.identifier = TimestampRange.getInstance(sequence.getObjectAt(0));
		Object objectAt = sequence.getObjectAt(1);
		// Details may arrive already parsed or as a raw sequence. Any other type is rejected with
		// the localized message.
		if (objectAt instanceof EstruturaAssinaturaPdf) {
			this.details=(EstruturaAssinaturaPdf) objectAt;
		}else if (objectAt instanceof ASN1Sequence) {
			this.details=new EstruturaAssinaturaPdf((ASN1Sequence) objectAt);
		} else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{objectAt.getClass().toString()}));
		}
	}
	
	/**
	 * Given an existing entry, returns that same instance.
	 */
	private static SignatureDataEntry getInstance(Object object) {
		if (object instanceof SignatureDataEntry) {
			return (SignatureDataEntry) object;
		}else if (object instanceof ASN1Sequence) {
			return new SignatureDataEntry((ASN1Sequence) object);
		} else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{object.getClass().toString()}));
		}
	}

	private TimestampRange getIdentifier() {
		return identifier;
	}

	private EstruturaAssinaturaPdf getDetails() {
		return details;
	}

}
