/*
 * Decodes a certificate information record from an ASN.1 sequence into an object identifier, a
 * generalized time, a distinguished name and a policy reference. Elements are read by fixed
 * position 0, 1, 2 and 4, and element 3 is not read. Parsing happens entirely in the
 * package-private constructor. The private fromObject and parseDistinguishedName helpers repeat
 * its type dispatch and name-extraction steps.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.x509.certificado.X509DistinguishedName;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.ASN1TaggedObject;

public final class CertificateInfo {
	public final DERObjectIdentifier oid;

	public final DERGeneralizedTime time;

	public final X509DistinguishedName distinguishedName;

	public final PolicyReference details;

	CertificateInfo(ASN1Sequence paramDERSequence) {
		this.oid = DERObjectIdentifier.getInstance(paramDERSequence.getObjectAt(0));
		this.time = DERGeneralizedTime.getInstance(paramDERSequence.getObjectAt(1));
		ASN1Sequence sequence = (ASN1Sequence)paramDERSequence.getObjectAt(2);
		// The name sits implicitly tagged inside the first element of element 2, so
		// X500Name.getInstance is called with explicit set to false. The name's string form is
		// then handed to X509DistinguishedName.
		ASN1TaggedObject dERTaggedObject = (ASN1TaggedObject)sequence.getObjectAt(0);
		this.distinguishedName = new X509DistinguishedName(X500Name.getInstance(dERTaggedObject, false).toString());
		PolicyReference policyReference;
		ASN1Encodable dEREncodable;
		// A ready PolicyReference is reused and a sequence is parsed; other types throw
		// IllegalArgumentException with the localized unknown-instance message.
		if ((Object) (dEREncodable = paramDERSequence.getObjectAt(4)) instanceof PolicyReference) {
			policyReference = (PolicyReference) (Object) dEREncodable;
		} else if (dEREncodable instanceof ASN1Sequence) {
			policyReference = new PolicyReference((ASN1Sequence)dEREncodable);
		} else {
			throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", dEREncodable.getClass().toString()));
		}
		this.details = policyReference;
	}

	private static CertificateInfo fromObject(Object paramObject) {
		if (paramObject instanceof CertificateInfo)
			return (CertificateInfo)paramObject;
		if (paramObject instanceof ASN1Sequence)
			return new CertificateInfo((ASN1Sequence)paramObject);
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", paramObject.getClass().toString()));
	}

	private DERGeneralizedTime getTime() {
		return this.time;
	}

	private X509DistinguishedName getDistinguishedName() {
		return this.distinguishedName;
	}

	private PolicyReference getDetails() {
		return this.details;
	}

	private DERObjectIdentifier getOid() {
		return this.oid;
	}

	/**
	 * Same extraction as the constructor, for a DERSequence given directly.
	 */
	private static X509DistinguishedName parseDistinguishedName(DERSequence paramDERSequence) {
		ASN1TaggedObject dERTaggedObject = (ASN1TaggedObject)paramDERSequence.getObjectAt(0);
		return new X509DistinguishedName(X500Name.getInstance(dERTaggedObject, false).toString());
	}
}
