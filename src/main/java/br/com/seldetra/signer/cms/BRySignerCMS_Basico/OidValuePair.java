package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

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

	/**
	 * Base constructor.
	 * @param oid - Identificador do objeto.
	 * @param value - Valor do objeto.
	 */
	public OidValuePair(ASN1ObjectIdentifier oid, ASN1Encodable value) {
		this.oid = oid;
		this.value = value;
	}

	/**
	 * Cria o par a partir de uma sequ&ecirc;ncia ASN.1.
	 * @param seq - objeto.
	 */
	private OidValuePair(ASN1Sequence seq) {
		// The sequence must hold the OID at index 0 and the value at index 1; any further elements
		// are ignored.
		this.oid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0));
		this.value = seq.getObjectAt(1);
	}
	/**
	 * Obtem o OidValuePair.
	 * @param obj - Tagged.
	 * @param isExplicit - Habilita/desabilita o implicito.
	 * @return OidValuePair / null.
	 */
	@SuppressWarnings("unused")
	private static OidValuePair getInstance(ASN1TaggedObject obj, boolean isExplicit) {
		// isExplicit is passed through to choose explicit or implicit tagging of the sequence.
		Object o = ASN1Sequence.getInstance(obj, isExplicit);

		if (o instanceof OidValuePair) {
			return (OidValuePair) o;
		} else if (o != null) {
			return new OidValuePair(ASN1Sequence.getInstance(o));
		}

		return null;
	}

	/**
	 * Obtem o objeto.
	 * @param obj - OidValuePair.
	 * @return objeto ou null.
	 */
	@SuppressWarnings("unused")
	private static OidValuePair getInstance(Object obj) {
		// An OidValuePair is returned as is and null yields null; anything else is parsed as a
		// sequence.
		if (obj instanceof OidValuePair) {
			return (OidValuePair) obj;
		} else if (obj != null) {
			return new OidValuePair(ASN1Sequence.getInstance(obj));
		}

		return null;
	}
	@SuppressWarnings("unused")
	private ASN1ObjectIdentifier getOid() {
		return oid;
	}

	@SuppressWarnings("unused")
	private ASN1Encodable getValue() {
		return value;
	}

	/**
	 * Produce an object suitable for an ASN1OutputStream.
	 * <pre>
	 *  OidValuePair ::= SEQUENCE {
	 *        oid                 OBJECT IDENTIFIER,
	 *        value               ANY
	 *  }
	 * </pre>
	 *
	 * @return ASN1Primitive
	 */
	@Override
	public final ASN1Primitive toASN1Primitive() {
		ASN1EncodableVector v = new ASN1EncodableVector();
		// Adding oid before value follows the SEQUENCE above; swapping them changes the encoding.
		v.add(oid);
		v.add(this.value);
		return new DERSequence(v);
	}
}
