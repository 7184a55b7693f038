/*
 * Holds a parsed two-element ASN.1 sequence as a RevocationOptions followed by a SingleReference.
 * Each element is parsed when it is a raw ASN1Sequence and rejected otherwise. The fields are
 * final and public, and the private getters return the same objects.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encodable;

public final class CadesSignerInfoRefs {

	public final RevocationOptions options;

	public final SingleReference signingReference;

	/**
	 * Reads index 0 as the options and index 1 as the reference. Any elements after those are
	 * ignored.
	 */
	CadesSignerInfoRefs(ASN1Sequence as) {

		ASN1Encodable obj;

		// An unrecognized element type raises IllegalArgumentException with a localized message
		// that names the element's class.
		if ((Object) (obj = as.getObjectAt(0)) instanceof RevocationOptions)
			this.options = (RevocationOptions) (Object) obj;
		else if (obj instanceof ASN1Sequence)
			this.options = new RevocationOptions((ASN1Sequence) obj);
		else
			throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));

		// The second element is handled the same way, so both elements must be present and of an
		// accepted kind.
		if ((Object) (obj = as.getObjectAt(1)) instanceof SingleReference)
			this.signingReference = (SingleReference) (Object) obj;
		else if (obj instanceof ASN1Sequence)
			this.signingReference = new SingleReference((ASN1Sequence) obj);
		else
			throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
	}

	/**
	 * A null obj fails both instanceof tests and reaches obj.getClass(), which throws
	 * NullPointerException instead of IllegalArgumentException.
	 */
	private static CadesSignerInfoRefs fromObject(Object obj) {

		if (obj instanceof CadesSignerInfoRefs)
			return (CadesSignerInfoRefs) obj;
		else if (obj instanceof ASN1Sequence)
			return new CadesSignerInfoRefs((ASN1Sequence) obj);

		throw new IllegalArgumentException(CmsMessages.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", obj.getClass().toString()));
	}

	private RevocationOptions getOptions() {
		return this.options;
	}

	private SingleReference getSigningReference() {
		return this.signingReference;
	}
}
