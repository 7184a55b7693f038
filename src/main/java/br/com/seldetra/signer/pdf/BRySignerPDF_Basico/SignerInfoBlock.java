/*
 * Builds a signer block from an ASN.1 sequence by reading its elements in order, and hands the
 * identity element to SignerIdentity's own positional parser. getInstance passes an existing block
 * through unchanged and parses a sequence, while any other type throws IllegalArgumentException.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Positional layout: the digest algorithm, the signer identity, then an optional signature octet
 * string.
 */
public final class SignerInfoBlock {
	public final AlgorithmIdentifier	digestAlgorithm;
	public final SignerIdentity		signerIdentity;
	public ASN1OctetString				signature			= null;
	
	public SignerInfoBlock(ASN1Sequence wrappedObj) {
		// ix advances once per element read, so after the two required reads it points at the
		// signature slot.
		int ix									= 0;
		
		// A sequence with fewer than two elements fails here or on the next read, before any
		// identity is parsed.
		digestAlgorithm							= AlgorithmIdentifier.getInstance(wrappedObj.getObjectAt(ix++));
		ASN1Encodable enc						= wrappedObj.getObjectAt(ix++);
		// An element that is neither a SignerIdentity nor a sequence throws
		// IllegalArgumentException naming its class.
		if ((Object) enc instanceof SignerIdentity)
			signerIdentity	= (SignerIdentity) (Object) enc;
		else if (enc instanceof ASN1Sequence)
			signerIdentity = new SignerIdentity((ASN1Sequence)enc);
		else
			throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", enc.getClass().toString()));
		// ix is 2 here. signature stays null for a two-element sequence, and any elements after
		// index 2 are ignored.
		if (wrappedObj.size() > 2)
			signature								= ASN1OctetString.getInstance(wrappedObj.getObjectAt(ix));
	}

	private static SignerInfoBlock getInstance(Object wrappedObj) {

        if (wrappedObj instanceof SignerInfoBlock) {
            return (SignerInfoBlock) wrappedObj;
        }
        if (wrappedObj instanceof ASN1Sequence) {
        	return new SignerInfoBlock((ASN1Sequence) wrappedObj);
        }

        // A null argument reaches this line and throws NullPointerException while the message is
        // built.
        throw new IllegalArgumentException(MensagensCms.getCmsMessages().getString("excecao.signer.cades.instaciaObjeto.desconhecido", wrappedObj.getClass().toString()));
    }
	
	private AlgorithmIdentifier getDigestAlgorithm() {
		return digestAlgorithm;
	}
	
	private SignerIdentity getSignerIdentity() {
		return signerIdentity;
	}
	
	private ASN1OctetString getSignature() {
		return signature;
	}

}
