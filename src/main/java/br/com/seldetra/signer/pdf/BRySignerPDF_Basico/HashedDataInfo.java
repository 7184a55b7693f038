/*
 * Decodes a sequence of a hash algorithm identifier, certificate information and optional
 * octet-string parameters into public fields. Only the public constructor does the decoding; the
 * private fromObject returns an existing instance unchanged or passes an ASN1Sequence to that
 * constructor.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Hash algorithm, certificate information and optional octet-string parameters.
 */
public final class HashedDataInfo {
	public final AlgorithmIdentifier algorithm;

	public final CertificateInfo certificateInfo;

	/**
	 * Not final because it is set only when the sequence has a third element.
	 */
	public ASN1OctetString parameters;

	public HashedDataInfo(ASN1Sequence paramDERSequence) {
		// Element 0 goes through AlgorithmIdentifier.getInstance, which accepts an
		// AlgorithmIdentifier or its sequence form.
		this.algorithm = AlgorithmIdentifier.getInstance(paramDERSequence.getObjectAt(0));
		CertificateInfo certificateInfo;
		ASN1Encodable dEREncodable;
		// Element 1 may already be a CertificateInfo or a sequence to decode; any other type
		// throws IllegalArgumentException.
		if ((Object) (dEREncodable = paramDERSequence.getObjectAt(1)) instanceof CertificateInfo) {
			certificateInfo = (CertificateInfo) (Object) dEREncodable;
		} else if (dEREncodable instanceof ASN1Sequence) {
			certificateInfo = new CertificateInfo((ASN1Sequence)dEREncodable);
		} else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", dEREncodable.getClass().toString()));
		}
		// Assigned once here, after the type check has either reused or built the instance.
		this.certificateInfo = certificateInfo;
		// The third element is optional; parameters stays null for a two-element sequence.
		if (paramDERSequence.size() > 2)
			this.parameters = ASN1OctetString.getInstance(paramDERSequence.getObjectAt(2));
	}

	private static HashedDataInfo fromObject(Object paramObject) {
		if (paramObject instanceof HashedDataInfo)
			return (HashedDataInfo)paramObject;
		if (paramObject instanceof ASN1Sequence)
			return new HashedDataInfo((ASN1Sequence)paramObject);
		// Any other type ends in an exception, and a null argument fails with NullPointerException
		// from getClass.
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", paramObject.getClass().toString()));
	}

	private AlgorithmIdentifier getAlgorithm() {
		return this.algorithm;
	}

	private CertificateInfo getCertificateInfo() {
		return this.certificateInfo;
	}

	private ASN1OctetString getParameters() {
		return this.parameters;
	}
}
