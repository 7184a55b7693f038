/*
 * Parses a SigningCertificateV2 sequence and keeps its first element, the certificate ID sequence.
 * This lets getCerts return CertIdV2 objects that remember whether each ID carried its own hash
 * algorithm. fromObject returns null for null and rejects types other than this class or
 * ASN1Sequence.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.x509.PolicyInformation;

/**
 * {@link SigningCertificateV2} cujos certificados s&atilde;o lidos como
 * {@link CertIdV2}.
 */
public final class SigningCertificateV2Wrapper extends SigningCertificateV2 {
	private ASN1Sequence certificateSequence;

	private SigningCertificateV2Wrapper(final ASN1Sequence seq) {
		super(SigningCertificateV2.getInstance(seq).getCerts(), SigningCertificateV2.getInstance(seq).getPolicies());
		// Only this constructor sets certificateSequence, which getCerts reads.
		this.certificateSequence = ASN1Sequence.getInstance(seq.getObjectAt(0));
	}

	private SigningCertificateV2Wrapper(final ESSCertIDv2[] certs) {
		super(certs);
	}

	private SigningCertificateV2Wrapper(final ESSCertIDv2[] certs,
			final PolicyInformation[] policies) {
		super(certs, policies);
	}

	public static SigningCertificateV2Wrapper fromObject(final Object obj) {
		if ((obj == null) || (obj instanceof SigningCertificateV2Wrapper))
			return (SigningCertificateV2Wrapper) obj;
		else if (obj instanceof ASN1Sequence)
			return new SigningCertificateV2Wrapper((ASN1Sequence) obj);

		throw new IllegalArgumentException("unknown object in 'SigningCertificateV2' factory : " + obj.getClass().getName() + ".");
	}

	@Override
	public final ESSCertIDv2[] getCerts() {
		// Each element is rebuilt through CertIdV2.fromObject, so an element that is not a
		// sequence raises IllegalArgumentException.
		final CertIdV2[] cs = new CertIdV2[this.certificateSequence.size()];
		for (int i = 0; i != this.certificateSequence.size(); i++)
			cs[i] = CertIdV2.fromObject(this.certificateSequence.getObjectAt(i));
		return cs;
	}
}
