/*
 * Parses a sequence into an OID, a generalized time, a distinguished name and a SignerStructure.
 * The name comes from a sequence at index 2 whose first tagged item holds either octets read as a
 * string or an X.500 name. The signer details come from index 4. parseName repeats the same name
 * decoding for a DERSequence argument.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import br.com.seldetra.x509.certificado.X509DistinguishedName;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;

public final class TimestampInfo
{
	public final DERObjectIdentifier identifier;
	public final DERGeneralizedTime time;
	public final X509DistinguishedName distinguishedName;
	public final SignerStructure details;

	/**
	 * Reads elements 0, 1, 2 and 4, and element 3 is never read. Element 2 must be a sequence
	 * whose first item is a tagged object, otherwise ClassCastException.
	 */
	TimestampInfo(ASN1Sequence sequence) {	
		identifier = DERObjectIdentifier.getInstance(sequence.getObjectAt(0));
		time = DERGeneralizedTime.getInstance(sequence.getObjectAt(1));
		// dn stays null when the tagged content is neither an octet string nor a sequence, so
		// distinguishedName may be null.
		X509DistinguishedName dn = null;
		ASN1Sequence nameTagged = (ASN1Sequence)sequence.getObjectAt(2);
		ASN1TaggedObject taggedObject = (ASN1TaggedObject)nameTagged.getObjectAt(0);
		ASN1Primitive taggedData = taggedObject.getObject();
		
		if (taggedData instanceof DEROctetString)
        {
			// new String(byte[]) decodes the octets with the platform default charset.
			dn = new X509DistinguishedName(new String(((DEROctetString)taggedData).getOctets()));
        }
        else if (taggedData instanceof ASN1Sequence)
        {
	
        	// The tagged object is read as an implicitly tagged X.500 name, and its string form is
        	// passed to X509DistinguishedName.
        	dn = new X509DistinguishedName(X500Name.getInstance(taggedObject, false).toString());
        }
		distinguishedName = dn;
		// Index 4 is read without a size check, so a sequence with fewer than five elements fails
		// here.
		Object obj = sequence.getObjectAt(4);
		if (obj instanceof SignerStructure) {
			details = (SignerStructure)obj;
		} else if (obj instanceof ASN1Sequence) {
			details = new SignerStructure((ASN1Sequence)obj);
		} else {
			throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
		}
	}

	private static TimestampInfo getInstance(Object obj) {
		if (obj instanceof TimestampInfo) {
			return (TimestampInfo)obj;
		} 
		else if (obj instanceof ASN1Sequence) {
			return new TimestampInfo((ASN1Sequence)obj);
		}
		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
	}

	
	private DERGeneralizedTime getTime() {
		return time;
	}

	
	private X509DistinguishedName getDistinguishedName() {
		return distinguishedName;
	}

	private SignerStructure getDetails() {
		return details;
	}

	private DERObjectIdentifier getIdentifier() {
		return identifier;
	}

	/**
	 * Returns null when the tagged content is neither an octet string nor a sequence.
	 */
	private static X509DistinguishedName parseName(DERSequence nameSequence)
    {
        ASN1TaggedObject taggedObject = (ASN1TaggedObject)nameSequence.getObjectAt(0);
        ASN1Primitive taggedData = taggedObject.getObject();
        
        
        if (taggedData instanceof DEROctetString)
        {
            return new X509DistinguishedName(new String(((DEROctetString)taggedData).getOctets()));
        }
        else if (taggedData instanceof ASN1Sequence)
        {
            return new X509DistinguishedName(X500Name.getInstance(taggedObject, false).toString());
        }        

        return null;
    }
}
