/*
 * Reads a signer description from a sequence by fixed positions into an identifier, a time, a
 * distinguished name and a period pair. parseDistinguishedName accepts the name either as raw
 * octets converted to a string or as a tagged X.500 name rendered with toString, and returns null
 * for any other form. getInstance passes through an existing instance or builds one from a
 * sequence.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import br.com.seldetra.x509.certificado.X509DistinguishedName;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.ASN1TaggedObject;

public final class SignerIdentity {
	public final DERObjectIdentifier			oid;
	public final DERGeneralizedTime			timestamp;
	/**
	 * May be null when the tagged name content is neither octets nor a sequence.
	 */
	public final X509DistinguishedName			distinguishedName;
	public final SignerPeriodPair				details;

	/**
	 * Positional layout: 0 identifier, 1 generalized time, 2 distinguished name holder, 4 details;
	 * element 3 is never read. Element 2 must be a sequence, or the cast throws
	 * ClassCastException.
	 */
	SignerIdentity(ASN1Sequence wrappedObj) {

		oid					= DERObjectIdentifier.getInstance(wrappedObj.getObjectAt(0));
		timestamp			= DERGeneralizedTime.getInstance(wrappedObj.getObjectAt(1));
		distinguishedName	= parseDistinguishedName((ASN1Sequence)wrappedObj.getObjectAt(2));
		// Element 4 must be a sequence, which is handed to the SignerPeriodPair constructor; any
		// other type throws IllegalArgumentException.
		ASN1Encodable obj	= wrappedObj.getObjectAt(4);
		if ((Object) obj instanceof SignerPeriodPair)
			details = (SignerPeriodPair) (Object) obj;
		else if (obj instanceof ASN1Sequence)
			details = new SignerPeriodPair((ASN1Sequence)obj);
		else
			throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
	}

	private static SignerIdentity getInstance(Object wrappedObj) {

        if (wrappedObj instanceof SignerIdentity) {
            return (SignerIdentity) wrappedObj;
        }
        if (wrappedObj instanceof ASN1Sequence) {
        	return new SignerIdentity((ASN1Sequence) wrappedObj);
        }

        throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", wrappedObj.getClass().toString()));
    }
	
	private DERGeneralizedTime getTimestamp() {
		return timestamp;
	}

	private X509DistinguishedName getDistinguishedName() {
		return distinguishedName;
	}

	private SignerPeriodPair getDetails() {
		return details;
	}

	private DERObjectIdentifier getOid() {
		return oid;
	}

	/**
	 * Element 0 of the given sequence must be a tagged object, or the cast throws
	 * ClassCastException. In the sequence case, X500Name.getInstance is called with explicit set
	 * to false, so the tag's content is read as the name itself.
	 */
	private static X509DistinguishedName parseDistinguishedName(ASN1Sequence seq) {
		ASN1TaggedObject dto = (ASN1TaggedObject)seq.getObjectAt(0);
		ASN1Primitive obj = dto.getObject();
		// In the octet case the bytes become a String through the platform default charset,
		// because no charset is given.
		if (obj instanceof DEROctetString)
			return new X509DistinguishedName(new String(((DEROctetString)(obj)).getOctets()));
		else if (obj instanceof ASN1Sequence)
			return new X509DistinguishedName(X500Name.getInstance(dto, false).toString());
		else 
			return null;
	}

}
