/*
 * Wraps the library's ESSCertIDv2 so that an ID parsed from ASN.1 records whether its hash
 * algorithm was written in the encoding. The sequence constructor lets the library parse and
 * copies the result through the private constructor. It then looks at the first element to set
 * realAlgorithm. getInstance is the entry point for ASN.1 input.
 */
package br.com.seldetra.x509.carimbo.internal;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.IssuerSerial;

public class BRyESSCertIDv2 extends ESSCertIDv2 {

	/**
	 * Null when the object is built from fields or when the encoded sequence left the algorithm
	 * out; otherwise it holds the algorithm read from the encoding.
	 */
	private AlgorithmIdentifier realAlgorithm;

	public BRyESSCertIDv2(AlgorithmIdentifier hashAlgorithm, byte[] certHash) {
		super(hashAlgorithm, certHash);
	}

	public BRyESSCertIDv2(AlgorithmIdentifier hashAlgorithm, byte[] certHash, IssuerSerial issuerSerial) {
		super(hashAlgorithm, certHash, issuerSerial);
	}

	public BRyESSCertIDv2(ASN1Sequence seq) {
		this(ESSCertIDv2.getInstance(seq));
		// The optional hash algorithm comes first in the sequence, so an OCTET STRING here means
		// it was omitted and only the certHash is present.
		if (seq.getObjectAt(0) instanceof ASN1OctetString) {
			realAlgorithm = null;
		} else {
			realAlgorithm = getHashAlgorithm();
		}
	}

	private BRyESSCertIDv2(ESSCertIDv2 lido) {
		super(lido.getHashAlgorithm(), lido.getCertHash(), lido.getIssuerSerial());
	}

	public static BRyESSCertIDv2 getInstance(Object o) {
		if (o == null || o instanceof BRyESSCertIDv2) {
			return (BRyESSCertIDv2) o;
		} else if (o instanceof ASN1Sequence) {
			return new BRyESSCertIDv2((ASN1Sequence) o);
		}
		throw new IllegalArgumentException(
				"unknown object in 'ESSCertIDv2' factory : " + o.getClass().getName() + ".");
	}

	/**
	 * @return o algoritmo Real do SigningCertificate
	 */
	public AlgorithmIdentifier getRealAlgorithm() {
		return realAlgorithm;
	}

	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((realAlgorithm == null) ? 0 : realAlgorithm.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Two IDs whose inherited content is equal still differ when only one of them had its
		// algorithm written out.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		BRyESSCertIDv2 other = (BRyESSCertIDv2) obj;
		if (realAlgorithm == null) {
			if (other.realAlgorithm != null)
				return false;
		} else if (!realAlgorithm.equals(other.realAlgorithm))
			return false;
		return true;
	}

}
