/*
 * Reads a timestamp trust sequence whose elements are all tagged: tag 0 gives the trusted anchors
 * and tag 1 the revocation requirement. Position i advances only past a matched tag-0 element, so
 * the second check looks at element 1 when anchors were present and at element 0 otherwise.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

/**
 * Condicoes de confianca do carimbo do tempo: ancoras [0] e requisito de revogacao [1], ambos opcionais.
 */
public final class RequisitosCarimbo {

	public AncorasConfiaveisAsn1 raizesConfiaveis;
	public RequisitoRevogacaoAsn1 requisitoRevogacao;

	private RequisitosCarimbo(ASN1Sequence seq) {
		int i = 0;
		if (seq.size() > i) {
			ASN1TaggedObject tag = ASN1TaggedObject.getInstance(seq.getObjectAt(i));
			if (tag.getTagNo() == 0) {
				raizesConfiaveis = AncorasConfiaveisAsn1.getInstance(tag.getObject());
				i++;
			}
		}
		if (seq.size() > i) {
			ASN1TaggedObject tag = ASN1TaggedObject.getInstance(seq.getObjectAt(i));
			// An element with any other tag is left unparsed and the field stays null. An empty
			// sequence leaves both fields null.
			if (tag.getTagNo() == 1) {
				requisitoRevogacao = RequisitoRevogacaoAsn1.getInstance(tag.getObject());
			}
		}
	}

	public static RequisitosCarimbo getInstance(Object obj) {
		if (obj instanceof RequisitosCarimbo) {
			return (RequisitosCarimbo) obj;
		} else if (obj instanceof ASN1Sequence) {
			return new RequisitosCarimbo((ASN1Sequence) obj);
		}
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{obj.getClass().toString()}));
	}
}
