/*
 * Parses a sequence of tagged fields in a fixed order. The first two elements are read by
 * position, without checking their tag numbers, as a CertificateRefPair and a SignedContentHolder.
 * Next come an optional [2] field, an optional [3] field that is skipped, and then the attribute
 * set. The index ix moves forward only when an optional field matches its tag, so each later read
 * takes the next unread element.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;

public final class SignedDataHeader {
	public final CertificateRefPair	algorithmHeader;
	public final SignedContentHolder	dataInfo;
	/**
	 * Null unless the element after the two positional fields carries tag 2.
	 */
	public OptionalAttributesHolder	optionalInfo	= null;
	public final AttributeSetHolder	attributes;

	SignedDataHeader(ASN1Sequence wrappedObj) {
		int ix = 0;
		Object obj = ASN1TaggedObject.getInstance(wrappedObj.getObjectAt(ix++)).getObject();
		if (obj instanceof CertificateRefPair)
			algorithmHeader = (CertificateRefPair)obj;
		else if (obj instanceof ASN1Sequence)
			algorithmHeader = new CertificateRefPair((ASN1Sequence)obj);
		else
			throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
		dataInfo = SignedContentHolder.getInstance(ASN1TaggedObject.getInstance(wrappedObj.getObjectAt(ix++)).getObject());
		// Example: for four elements [a], [b], [3], [c], element 2 has tag 3, so optionalInfo
		// stays null and ix stays 2. The tag-3 check then moves ix to 3, and the attributes come
		// from element 3.
		ASN1TaggedObject tagObj = ASN1TaggedObject.getInstance(wrappedObj.getObjectAt(ix));
		if (tagObj.getTagNo() == 2 ){
			optionalInfo = OptionalAttributesHolder.getInstance(tagObj.getObject());
			ix++;
		}
		tagObj = ASN1TaggedObject.getInstance(wrappedObj.getObjectAt(ix));
		if (tagObj.getTagNo() == 3) {
			// O campo com tag 3 é ignorado
			ix++;
		}			
		// The attribute set's tag number is not checked; whatever element sits at ix is used.
		tagObj = ASN1TaggedObject.getInstance(wrappedObj.getObjectAt(ix));
		attributes = AttributeSetHolder.getInstance(tagObj.getObject());
	}

	private static SignedDataHeader getInstance(Object wrappedObj) {

        if (wrappedObj instanceof SignedDataHeader) {
            return (SignedDataHeader) wrappedObj;
        }
        if (wrappedObj instanceof ASN1Sequence) {
        	return new SignedDataHeader((ASN1Sequence) wrappedObj);
        }
        throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", wrappedObj.getClass().toString()));
    }

	private CertificateRefPair getAlgorithmHeader() {
		return algorithmHeader;
	}

	private SignedContentHolder getDataInfo() {
		return dataInfo;
	}
	
	private OptionalAttributesHolder getOptionalInfo() {
		return optionalInfo;
	}
	
	private AttributeSetHolder getAttributes() {
		return attributes;
	}

}
