/*
 * Parses a version-2 ESS certificate identifier from an ASN.1 sequence and remembers whether the
 * hash algorithm was written out. fromObject returns null or an existing instance unchanged,
 * parses a sequence, and throws IllegalArgumentException for any other type.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.IssuerSerial;

public final class CertificateIdV2 extends ESSCertIDv2 {
	public AlgorithmIdentifier hashAlgorithm;

	@SuppressWarnings("unused")
	private CertificateIdV2(AlgorithmIdentifier algId, byte[] certHash) {
		super(algId, certHash);
	}

	@SuppressWarnings("unused")
	private CertificateIdV2(AlgorithmIdentifier algId, byte[] certHash, IssuerSerial issuerSerial) {
		super(algId, certHash, issuerSerial);
	}

	private CertificateIdV2(ASN1Sequence seq) {
		// The super call must be the first statement, so the sequence is parsed once for each
		// argument instead of into a shared local.
		super(ESSCertIDv2.getInstance(seq).getHashAlgorithm(), ESSCertIDv2.getInstance(seq).getCertHash(), ESSCertIDv2.getInstance(seq).getIssuerSerial());

		// An octet string at index 0 means the algorithm was omitted, so hashAlgorithm stays null.
		// For example, {hash} gives null, while {algId, hash} stores algId.
		if (seq.getObjectAt(0) instanceof ASN1OctetString) {
			hashAlgorithm = null;
		} else {
			hashAlgorithm = getHashAlgorithm();
		}
	}

	public static CertificateIdV2 fromObject(Object obj) {
		if ((obj == null) || (obj instanceof CertificateIdV2)) {
			return (CertificateIdV2) obj;
		}

		if (obj instanceof ASN1Sequence) {
			return new CertificateIdV2((ASN1Sequence) obj);
		}

		throw new IllegalArgumentException(
				new StringBuilder("unknown object in 'ESSCertIDv2' factory : ")
						.append(obj.getClass().getName())
						.append(".").toString()
		);
	}

	@SuppressWarnings("unused")
	private AlgorithmIdentifier getStoredHashAlgorithm() {
		return hashAlgorithm;
	}
}
