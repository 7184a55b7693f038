/*
 * Supplies a placeholder AlgorithmIdentifier with a null object identifier and NULL parameters.
 * The private constructor blocks instantiation, so callers reach it only through the static
 * method.
 */
package br.com.seldetra.signer.cms.BRySignerCMS_Basico;

import java.security.MessageDigest;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

final class AlgorithmIdentifierFactory {
	private SignerInfoSupplier			signerInfoSupplier;
	private MessageDigest				digest;
	private String						algorithmName;
	private CadesSignedDataGenerator	generator;

	private AlgorithmIdentifierFactory() {
	}

	static AlgorithmIdentifier emptyAlgorithmIdentifier() {
		return new AlgorithmIdentifier((ASN1ObjectIdentifier) null, DERNull.INSTANCE);
	}
}
