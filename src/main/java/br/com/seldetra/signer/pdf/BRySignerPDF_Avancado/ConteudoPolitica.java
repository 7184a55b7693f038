package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;

public final class ConteudoPolitica {
	public final Validade validade;
	public final RegrasAssinatura regras;

	/**
	 * Reads the signing period at index 0 and the rules at index 1. Extra elements are ignored.
	 */
	ConteudoPolitica(ASN1Sequence sequence) {
		this.validade = Validade.getInstance(sequence.getObjectAt(0));
		Object objectAt = sequence.getObjectAt(1);
		// The rules may arrive already parsed or as a raw sequence. Any other type is rejected with
		// the localized message.
		if (objectAt instanceof RegrasAssinatura) {
			this.regras=(RegrasAssinatura) objectAt;
		}else if (objectAt instanceof ASN1Sequence) {
			this.regras=new RegrasAssinatura((ASN1Sequence) objectAt);
		} else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{objectAt.getClass().toString()}));
		}
	}
	
	/**
	 * Given an existing entry, returns that same instance.
	 */
	private static ConteudoPolitica getInstance(Object object) {
		if (object instanceof ConteudoPolitica) {
			return (ConteudoPolitica) object;
		}else if (object instanceof ASN1Sequence) {
			return new ConteudoPolitica((ASN1Sequence) object);
		} else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{object.getClass().toString()}));
		}
	}

	private Validade getValidade() {
		return validade;
	}

	private RegrasAssinatura getRegras() {
		return regras;
	}

}
