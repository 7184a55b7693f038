/*
 * Binds the inherited native certificate and CRL lookup to the store name CA. Fetching, parsing
 * and filtering all happen in the superclass.
 */
package br.com.seldetra.jce.provider.ms.certStore;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;

public final class MSCertStoreCAJNI
extends MSCertStoreJNIAbstract
{
	public MSCertStoreCAJNI(
		final CertStoreParameters parametrosEntrada) 
	throws InvalidAlgorithmParameterException
	{
		super("CA",
				parametrosEntrada);
	}
}
