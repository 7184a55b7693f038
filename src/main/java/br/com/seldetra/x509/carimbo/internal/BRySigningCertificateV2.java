/*
 * Extends the library's SigningCertificateV2 so that certificate IDs read from ASN.1 come back as
 * BRyESSCertIDv2 objects, which keep track of an explicitly encoded hash algorithm. Parsing is
 * left to the library and copied through the private constructor. The raw sequence of IDs is then
 * kept so that getCerts can rebuild each entry.
 */
package br.com.seldetra.x509.carimbo.internal;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.x509.PolicyInformation;

public class BRySigningCertificateV2 extends SigningCertificateV2 {

	/**
	 * Holds the first element of the parsed sequence, the list of IDs. Only the sequence
	 * constructor sets it, so the array constructors leave it null.
	 */
	private ASN1Sequence certIds;

	public BRySigningCertificateV2(ASN1Sequence seq) {
		this(SigningCertificateV2.getInstance(seq));
		certIds = ASN1Sequence.getInstance(seq.getObjectAt(0));
	}

	public BRySigningCertificateV2(ESSCertIDv2[] ids) {
		super(ids);
	}

	public BRySigningCertificateV2(ESSCertIDv2[] ids, PolicyInformation[] policyInformations) {
		super(ids, policyInformations);
	}

	private BRySigningCertificateV2(SigningCertificateV2 lido) {
		super(lido.getCerts(), lido.getPolicies());
	}

	public static BRySigningCertificateV2 getInstance(Object o) {
		if (o == null || o instanceof BRySigningCertificateV2) {
			return (BRySigningCertificateV2) o;
		} else if (o instanceof ASN1Sequence) {
			return new BRySigningCertificateV2((ASN1Sequence) o);
		}
		throw new IllegalArgumentException(
				"unknown object in 'SigningCertificateV2' factory : " + o.getClass().getName() + ".");
	}

	/**
	 * Builds fresh objects from certIds on each call. The array's runtime type is
	 * BRyESSCertIDv2[], so entries passed to CertificateRef.getInstance take its BRyESSCertIDv2
	 * branch.
	 */
	public ESSCertIDv2[] getCerts() {
		BRyESSCertIDv2[] cs = new BRyESSCertIDv2[certIds.size()];
		for (int i = 0; i != certIds.size(); i++) {
			cs[i] = BRyESSCertIDv2.getInstance(certIds.getObjectAt(i));
		}
		return cs;
	}

	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((certIds == null) ? 0 : certIds.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		BRySigningCertificateV2 other = (BRySigningCertificateV2) obj;
		if (certIds == null) {
			if (other.certIds != null)
				return false;
		} else if (!certIds.equals(other.certIds))
			return false;
		return true;
	}

}
