/*
 * Pairs an object identifier with any ASN.1 value and encodes them as a two-element DER SEQUENCE
 * with the OID first. The same layout can be read back from a sequence whose element 0 is the OID
 * and element 1 the value.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSequence;

public final class OidValuePair implements ASN1Encodable {
	private ASN1ObjectIdentifier oid;
	private ASN1Encodable         value;
	
	public OidValuePair(ASN1ObjectIdentifier oid, ASN1Encodable value) {
		this.oid = oid;
		this.value = value;
	}
	
	private OidValuePair(ASN1Sequence seq) {
		// Elements past index 1 are ignored, and a first element that is not an OID makes
		// getInstance throw.
		this.oid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
		this.value = seq.getObjectAt(1);
	}
	
	private static OidValuePair fromTagged(ASN1TaggedObject taggedObject, boolean arg) {
		final Object object = ASN1Sequence.getInstance(taggedObject, arg);
		if(object instanceof OidValuePair){
			return (OidValuePair) object;
		}
		// A null object yields null instead of a pair.
		return object!=null ? new OidValuePair(ASN1Sequence.getInstance(object)) : null;
	}
	
	private static OidValuePair fromObject(Object object) {
		if (object instanceof OidValuePair) {
			return (OidValuePair) object;
		}
		return object!=null ? new OidValuePair(ASN1Sequence.getInstance(object)) : null;
	}

	private ASN1ObjectIdentifier getOid() {
		return oid;
	}

	private ASN1Encodable getValue() {
		return value;
	}

	@Override
	public final ASN1Primitive toASN1Primitive() {
		final ASN1EncodableVector v = new ASN1EncodableVector();
		// The OID goes in before the value, matching the order the sequence constructor reads them
		// back.
		v.add(oid);
		v.add(value);
		return new DERSequence(v);
	}
}
