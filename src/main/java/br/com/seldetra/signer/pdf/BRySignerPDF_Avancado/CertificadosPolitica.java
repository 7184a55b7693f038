/*
 * Wraps a two-element policy sequence: element 0 is parsed by AncorasConfiaveisAsn1 and element 1
 * by RequisitoRevogacaoAsn1, each through its own getInstance.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1Sequence;

/**
 * Condicoes de confianca do certificado do signatario: ancoras confiaveis e requisito de revogacao.
 */
public final class CertificadosPolitica {

	public final AncorasConfiaveisAsn1 raizesConfiaveis;
	public final RequisitoRevogacaoAsn1 requisitoRevogacao;

	private CertificadosPolitica(ASN1Sequence seq) {
		raizesConfiaveis = AncorasConfiaveisAsn1.getInstance(seq.getObjectAt(0));
		requisitoRevogacao = RequisitoRevogacaoAsn1.getInstance(seq.getObjectAt(1));
	}

	/**
	 * Returns the given instance unchanged, parses a raw sequence, and rejects any other type with
	 * a localized IllegalArgumentException. A null argument reaches obj.getClass() and throws
	 * NullPointerException instead.
	 */
	public static CertificadosPolitica getInstance(Object obj) {
		if (obj instanceof CertificadosPolitica) {
			return (CertificadosPolitica) obj;
		} else if (obj instanceof ASN1Sequence) {
			return new CertificadosPolitica((ASN1Sequence) obj);
		}
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{obj.getClass().toString()}));
	}
}
