package br.com.seldetra.signer.pdf.BRySignerPDF_Avancado;

import br.com.seldetra.signer.pdf.BRySignerPDF_Basico.MensagensPdf;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public final class HashedSignerEntry {

	public final AlgorithmIdentifier algorithm;
	public final EvidenciaTemporal signerInfo;
	public ASN1OctetString digest;

	/**
	 * Expects algorithm, signer info and an optional digest, in that order. Fewer than two
	 * elements fails.
	 */
	public HashedSignerEntry(ASN1Sequence sequence) {
			this.algorithm = AlgorithmIdentifier.getInstance(sequence.getObjectAt(0));
			Object objectAt = sequence.getObjectAt(1);
			// An already parsed EvidenciaTemporal is reused as is. A raw sequence is parsed, and
			// anything else is rejected.
			if (objectAt instanceof EvidenciaTemporal) {
				this.signerInfo = (EvidenciaTemporal) objectAt;
			} else if (objectAt instanceof ASN1Sequence) {
				this.signerInfo = new EvidenciaTemporal((ASN1Sequence) objectAt);
			} else {
				throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{objectAt.getClass().toString()}));
			}
			// With only two elements the digest stays null.
			if (sequence.size()>2)
				this.digest = ASN1OctetString.getInstance(sequence.getObjectAt(2));
	}
	
	/**
	 * Accepts only raw sequences, so passing an existing entry throws.
	 */
	private static HashedSignerEntry getInstance(Object object) {
		if (object instanceof ASN1Sequence) {
			return new HashedSignerEntry((ASN1Sequence) object);
		} else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", new Object[]{object.getClass().toString()}));
		}
	}

	private AlgorithmIdentifier getAlgorithm() {
		return algorithm;
	}

	private EvidenciaTemporal getSignerInfo() {
		return signerInfo;
	}
	
	private ASN1OctetString getDigest() {
		return digest;
	}

}
