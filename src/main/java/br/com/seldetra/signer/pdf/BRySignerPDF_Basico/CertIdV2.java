/*
 * ESSCertIDv2 variant that records in hashAlgorithm whether the encoded sequence carried a hash
 * algorithm. The field is null when the first element is the hash octet string, meaning the
 * algorithm was omitted; otherwise it holds the parsed algorithm. CertificateReference reads this
 * field to apply its SHA-256 default.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.IssuerSerial;

public final class CertIdV2 extends ESSCertIDv2 {
	AlgorithmIdentifier hashAlgorithm;

	private CertIdV2(final AlgorithmIdentifier hashAlgorithm, final byte[] certHash) {
		super(hashAlgorithm, certHash);
	}

	private CertIdV2(final AlgorithmIdentifier hashAlgorithm, final byte[] certHash,
			final IssuerSerial issuerSerial) {
		super(hashAlgorithm, certHash, issuerSerial);
	}

	private CertIdV2(final ASN1Sequence seq) {
		this(ESSCertIDv2.getInstance(seq).getHashAlgorithm(), ESSCertIDv2.getInstance(seq).getCertHash(), ESSCertIDv2.getInstance(seq).getIssuerSerial());
		// When the algorithm is omitted, the hash octet string is element 0.
		if (seq.getObjectAt(0) instanceof ASN1OctetString)
			this.hashAlgorithm = null;
		else
			this.hashAlgorithm = this.getHashAlgorithm();

	}

	/**
	 * Returns null for null; objects other than CertIdV2 or ASN1Sequence raise
	 * IllegalArgumentException.
	 */
	public static CertIdV2 fromObject(final Object obj) {
		if ((obj == null) || (obj instanceof CertIdV2))
			return (CertIdV2) obj;
		else if (obj instanceof ASN1Sequence)
			return new CertIdV2((ASN1Sequence) obj);

		throw new IllegalArgumentException(
				"unknown object in 'ESSCertIDv2' factory : " + obj.getClass().getName() + ".");
	}

	private AlgorithmIdentifier storedHashAlgorithm() {
		return this.hashAlgorithm;
	}
}
