/*
 * Supplies a static factory for an AlgorithmIdentifier whose object identifier is null and whose
 * parameters are the DER NULL value.
 */
package br.com.seldetra.signer.pdf.BRySignerPDF_Basico;

import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * Holds only static helpers; the private constructor prevents instances elsewhere.
 */
final class DefaultAlgorithmIdentifiers {
	private SignerInfoSource signerInfo;
	private MessageDigest digest;
	private String algorithmName;
	private CadesSignedDataGenerator owner;

	private DefaultAlgorithmIdentifiers() {
	}

	static AlgorithmIdentifier emptyAlgorithmIdentifier() {
		// Each call builds a new identifier, and the cast picks the ASN1ObjectIdentifier
		// constructor for the null argument.
		return new AlgorithmIdentifier((ASN1ObjectIdentifier) null,
				DERNull.INSTANCE);
	}

}
