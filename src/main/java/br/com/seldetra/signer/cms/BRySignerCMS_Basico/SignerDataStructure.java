/*
 * Parses a sequence of tagged parts in a fixed order: a required first part, a required policy
 * pair, an optional [2] part, an optional [3] element that is skipped, and a required final part.
 * A position counter moves past each part it finds, so the optional parts decide the index of the
 * last part. Each part may already be built or may be an ASN1Sequence to parse; anything else
 * raises IllegalArgumentException.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.ASN1Primitive;

public final class SignerDataStructure
{
	public final CadesSignerInfoRefs firstPart;
	public final PolicyPair secondPart;
	public TaggedPolicyPair optionalPart;
	public final TaggedOidBlock lastPart;

	SignerDataStructure(ASN1Sequence sequence) {
		
		int position = 0;
		// The first two elements are taken by position only, and their tag numbers are not
		// checked.
		ASN1TaggedObject taggedRefs = ASN1TaggedObject.getInstance(sequence.getObjectAt(position++));
		ASN1Primitive object = taggedRefs.getObject();
		if ((Object) object instanceof CadesSignerInfoRefs) {
			firstPart = (CadesSignerInfoRefs)(Object)object;
		} else if (object instanceof ASN1Sequence) {
			firstPart = new CadesSignerInfoRefs((ASN1Sequence)object);
		} else {
			throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", object.getClass().toString()));
		}
		
		ASN1TaggedObject taggedPolicy = ASN1TaggedObject.getInstance(sequence.getObjectAt(position++));
		object = taggedPolicy.getObject();
		if ((Object) object instanceof PolicyPair) {
			secondPart = (PolicyPair)(Object)object;
		} else if (object instanceof ASN1Sequence) {
			secondPart = new PolicyPair((ASN1Sequence)object);
		} else {
			throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", object.getClass().toString()));
		}
		
		// Index 2 must exist and be tagged even when the [2] part is absent, because getObjectAt
		// and ASN1TaggedObject.getInstance run before the tag test.
		taggedPolicy = ASN1TaggedObject.getInstance(sequence.getObjectAt(position));
		if (taggedPolicy.getTagNo() == 2) {
			object = taggedPolicy.getObject();
			if ((Object) object instanceof TaggedPolicyPair) {
				optionalPart = (TaggedPolicyPair)(Object)object;
			} else if (object instanceof ASN1Sequence) {
				optionalPart = new TaggedPolicyPair((ASN1Sequence)object);
			} else {
				throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", object.getClass().toString()));
			} 
			position++;
		}
		taggedPolicy = ASN1TaggedObject.getInstance(sequence.getObjectAt(position));
		// A [3] element is only stepped over; its content is not stored.
		if (taggedPolicy.getTagNo() == 3) {
			position++;
		}
		// Example: with [2] and [3] both present the last part comes from index 4; with neither,
		// from index 2. Its tag number is not checked.
		taggedPolicy = ASN1TaggedObject.getInstance(sequence.getObjectAt(position));
		object = taggedPolicy.getObject();
		if ((Object) object instanceof TaggedOidBlock) {
			lastPart = (TaggedOidBlock)(Object)object;
		} else if (object instanceof ASN1Sequence) {
			lastPart = new TaggedOidBlock((ASN1Sequence)object);
		} else {
			throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", object.getClass().toString()));
		} 
		
	}

	private static SignerDataStructure getInstance(Object obj) {
		if (obj instanceof SignerDataStructure) {
			return (SignerDataStructure)obj;
		} 
		else if (obj instanceof ASN1Sequence) {
			return new SignerDataStructure((ASN1Sequence)obj);
		}
		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
	}

	private CadesSignerInfoRefs getFirstPart() {
		return firstPart;
	}

	private PolicyPair getSecondPart() {
		return secondPart;
	}

	private TaggedPolicyPair getOptionalPart() {
		return optionalPart;
	}

	private TaggedOidBlock getLastPart() {
		return lastPart;
	}

}
