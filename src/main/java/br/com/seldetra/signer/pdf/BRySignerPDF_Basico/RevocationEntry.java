/*
 * Decodes an ASN.1 sequence of tagged elements into a policy header, signed content, optional
 * attributes and a trailing attribute set. The first two elements are read from fixed positions. A
 * running index then steps past whichever optional elements are present, so the trailer is read
 * from the right position.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1Primitive;

public final class RevocationEntry {
	public final PolicyEntry headerEntry;

	public final SignedContentHolder middleEntry;

	/**
	 * Null when no element tagged [2] is present.
	 */
	public OptionalAttributesHolder optionalEntry;

	public final AttributeSetHolder trailerEntry;

	RevocationEntry(ASN1Sequence paramDERSequence) {
		int counter = 0;
		counter++;
		ASN1Primitive dERObject;
		PolicyEntry policyEntry;
		// A PolicyEntry object is reused, a sequence is parsed into one, and other types throw
		// IllegalArgumentException.
		if ((Object) (dERObject = ASN1TaggedObject.getInstance(paramDERSequence.getObjectAt(0)).getObject()) instanceof PolicyEntry) {
			policyEntry = (PolicyEntry) (Object) dERObject;
		} else if (dERObject instanceof ASN1Sequence) {
			policyEntry = new PolicyEntry((ASN1Sequence) dERObject);
		} else {
			throw new IllegalArgumentException(
					MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido",
							dERObject.getClass().toString()));
		}
		this.headerEntry = policyEntry;
		counter++;
		this.middleEntry = SignedContentHolder.getInstance(ASN1TaggedObject.getInstance(paramDERSequence.getObjectAt(1)).getObject());
		// optional element tagged [2]; an element tagged [3] is skipped
		ASN1TaggedObject taggedObject;
		// Index trace: with [2] and [3] both present the trailer is element 4; with only [3] it is
		// element 3; with neither, element 2. The first optional check reads element 2 directly
		// because counter is 2 at that point.
		if ((taggedObject = ASN1TaggedObject.getInstance(paramDERSequence.getObjectAt(2))).getTagNo() == 2) {
			this.optionalEntry = OptionalAttributesHolder.getInstance(taggedObject.getObject());
			counter++;
		}
		if (ASN1TaggedObject.getInstance(paramDERSequence.getObjectAt(counter)).getTagNo() == 3)
			counter++;
		this.trailerEntry = AttributeSetHolder.getInstance(ASN1TaggedObject.getInstance(paramDERSequence.getObjectAt(counter)).getObject());
	}

	private static RevocationEntry fromObject(Object paramObject) {
		if (paramObject instanceof RevocationEntry)
			return (RevocationEntry)paramObject;
		if (paramObject instanceof ASN1Sequence)
			return new RevocationEntry((ASN1Sequence)paramObject);
		throw new IllegalArgumentException(MensagensPdf.getInstancia().getString("excecao.signer.pdf.instaciaObjeto.desconhecido", paramObject.getClass().toString()));
	}

	private PolicyEntry getHeaderEntry() {
		return this.headerEntry;
	}

	private SignedContentHolder getMiddleEntry() {
		return this.middleEntry;
	}

	private OptionalAttributesHolder getOptionalEntry() {
		return this.optionalEntry;
	}

	private AttributeSetHolder getTrailerEntry() {
		return this.trailerEntry;
	}
}
