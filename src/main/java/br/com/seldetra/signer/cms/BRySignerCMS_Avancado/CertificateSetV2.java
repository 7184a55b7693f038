/*
 * Parses a version-2 signing-certificate attribute and returns its certificate identifiers as
 * CertificateIdV2 objects. fromObject accepts null, an existing instance or an ASN.1 sequence. The
 * sequence constructor keeps the first element, the certificate list, so that getCerts can rebuild
 * each entry and keep the record of whether its hash algorithm was omitted.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.x509.PolicyInformation;

public final class CertificateSetV2 extends SigningCertificateV2 {
	private ASN1Sequence certSequence;

	@SuppressWarnings("unused")
	private CertificateSetV2(final ESSCertIDv2[] cert) {
		super(cert);
	}

	@SuppressWarnings("unused")
	private CertificateSetV2(final ESSCertIDv2[] cert, final PolicyInformation[] policies) {
		super(cert, policies);
	}

	private CertificateSetV2(final ASN1Sequence sequence) {
		super(SigningCertificateV2.getInstance(sequence).getCerts(), SigningCertificateV2.getInstance(sequence).getPolicies());

		// Element 0 holds the sequence of certificate identifiers that getCerts parses again.
		certSequence = ASN1Sequence.getInstance(sequence.getObjectAt(0));
	}

	public static CertificateSetV2 fromObject(final Object o) {
		if ((o == null) || (o instanceof CertificateSetV2)) {
			return (CertificateSetV2) o;
		}

		if (o instanceof ASN1Sequence) {
			return new CertificateSetV2((ASN1Sequence) o);
		}

		throw new IllegalArgumentException(
				new StringBuilder("unknown object in 'SigningCertificateV2' factory : ")
						.append(o.getClass().getName())
						.append(".").toString()
		);
	}

	@Override
	public final ESSCertIDv2[] getCerts() {
		// A new array is built on each call, one slot per list element. For example, a two-entry
		// list yields two fresh CertificateIdV2 objects.
		CertificateIdV2[] certIdsV2 = new CertificateIdV2[certSequence.size()];

		for (int i = 0; i != certSequence.size(); i++) {
			certIdsV2[i] = CertificateIdV2.fromObject(certSequence.getObjectAt(i));
		}

		return certIdsV2;
	}
}
