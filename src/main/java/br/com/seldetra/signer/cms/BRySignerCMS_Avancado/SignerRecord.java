package br.com.seldetra.signer.cms.BRySignerCMS_Avancado;

import br.com.seldetra.x509.certificado.X509DistinguishedName;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * Read by fixed position: 0 identifier, 1 generalized time, 2 a sequence holding the tagged name,
 * 4 details. Element 3 is never read.
 */
public final class SignerRecord {
	public final ASN1ObjectIdentifier identifier;
	public final ASN1GeneralizedTime signingTime;
	public final X509DistinguishedName issuerName;
	public final SignatureInfo details;

	SignerRecord(ASN1Sequence signerRecordSequence) {
		this.identifier = ASN1ObjectIdentifier.getInstance(signerRecordSequence.getObjectAt(0));
		this.signingTime = DERGeneralizedTime.getInstance(signerRecordSequence.getObjectAt(1));
		ASN1Primitive primitive;
		// Element 2 must be a sequence whose first element is a DERTaggedObject; any other
		// encoding fails the casts with ClassCastException.
		DERTaggedObject derTaggedObject = (DERTaggedObject) (((ASN1Sequence) signerRecordSequence.getObjectAt(2)).getObjectAt(0));
		// The octet-string form is turned into text with the platform default charset. The
		// sequence form is read with implicit tagging, so the tag's contents are taken as the
		// name. Any other form leaves issuerName null.
		primitive = derTaggedObject.getObject();

		// The name is either a plain octet string or an X.500 name sequence
		if (primitive instanceof DEROctetString)
			this.issuerName = new X509DistinguishedName(new String(((DEROctetString)primitive).getOctets()));
		else if ((primitive instanceof DLSequence) || (primitive instanceof DERSequence))
			this.issuerName = new  X509DistinguishedName(X500Name.getInstance(derTaggedObject, false).toString());
		else
			this.issuerName = null;

		// Element 4 is required; a sequence of four or fewer elements makes getObjectAt throw.
		Object rawItem = signerRecordSequence.getObjectAt(4);
		if (rawItem instanceof SignatureInfo)
			this.details = (SignatureInfo)rawItem;
		else if (rawItem instanceof ASN1Sequence)
			this.details = new SignatureInfo((ASN1Sequence)rawItem);
		else
		{
			CmsMessages mensagens = CmsMessages.createMessages();
			throw new IllegalArgumentException(mensagens.getString(
				"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{rawItem.getClass().toString()}));
		}
	}  

	/**
	 * An existing instance is returned unchanged.
	 */
	private static SignerRecord getInstance(Object reference) {
		if (reference instanceof SignerRecord)
			return (SignerRecord)reference;

		if (reference instanceof ASN1Sequence)
			return new SignerRecord((ASN1Sequence)reference);

		CmsMessages mensagens = CmsMessages.createMessages();
		throw new IllegalArgumentException(mensagens.getString(
			"excecao.signer.cades.instaciaObjeto.desconhecido", new Object[]{reference.getClass().toString()}));
	}

	private ASN1GeneralizedTime getSigningTime()
	{
		return this.signingTime;
	}

	private X509DistinguishedName getIssuerName()
	{
		return this.issuerName;
	}

	private SignatureInfo getDetails()
	{
		return this.details;
	}

	private ASN1ObjectIdentifier getIdentifier()
	{
		return this.identifier;
	}

	/**
	 * Same name decoding as the constructor, on a sequence whose first element is the tagged name;
	 * returns null for unrecognised forms.
	 */
	private static X509DistinguishedName parseIssuerName(ASN1Sequence issuerNameSequence) {
		ASN1Primitive primitive;
		DERTaggedObject derTaggedObject = (DERTaggedObject)issuerNameSequence.getObjectAt(0);
		primitive = derTaggedObject.getObject();

		if (primitive instanceof DEROctetString)
			return new X509DistinguishedName(new String(((DEROctetString)primitive).getOctets()));
		else if ((primitive instanceof DLSequence) || (primitive instanceof DERSequence))
			return new  X509DistinguishedName(X500Name.getInstance(derTaggedObject, false).toString());
		else
			return null;
	}
}
