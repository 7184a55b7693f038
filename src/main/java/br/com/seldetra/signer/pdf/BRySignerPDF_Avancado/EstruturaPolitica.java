package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public final class EstruturaPolitica {

	public final AlgorithmIdentifier algoritmoHash;
	public final CabecalhoPolitica cabecalho;
	public ASN1OctetString hashPolitica;

	/**
	 * Expects hash algorithm, policy header and an optional policy hash, in that order. Fewer than two
	 * elements fails.
	 */
	public EstruturaPolitica(ASN1Sequence sequence) {
			this.algoritmoHash = AlgorithmIdentifier.getInstance(sequence.getObjectAt(0));
			Object objectAt = sequence.getObjectAt(1);
			// An already parsed CabecalhoPolitica is reused as is. A raw sequence is parsed, and
			// anything else is rejected.
			if (objectAt instanceof CabecalhoPolitica) {
				this.cabecalho = (CabecalhoPolitica) objectAt;
			} else if (objectAt instanceof ASN1Sequence) {
				this.cabecalho = new CabecalhoPolitica((ASN1Sequence) objectAt);
			} else {
				throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{objectAt.getClass().toString()}));
			}
			// With only two elements the policy hash stays null.
			if (sequence.size()>2)
				this.hashPolitica = ASN1OctetString.getInstance(sequence.getObjectAt(2));
	}
	
	/**
	 * Accepts only raw sequences, so passing an existing entry throws.
	 */
	private static EstruturaPolitica getInstance(Object object) {
		if (object instanceof ASN1Sequence) {
			return new EstruturaPolitica((ASN1Sequence) object);
		} else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{object.getClass().toString()}));
		}
	}

	private AlgorithmIdentifier getAlgoritmoHash() {
		return algoritmoHash;
	}

	private CabecalhoPolitica getCabecalho() {
		return cabecalho;
	}
	
	private ASN1OctetString getHashPolitica() {
		return hashPolitica;
	}

}
