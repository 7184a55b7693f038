/*
 * Binds the shared native certificate and CRL lookup in MSCertStoreJNIAbstract to the store name
 * ADDRESSBOOK. All fetching and parsing is inherited.
 */
package br.com.seldetra.jce.provider.ms.certStore;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;

public final class MSCertStoreADDRESSBOOKJNI
extends MSCertStoreJNIAbstract
{
	public MSCertStoreADDRESSBOOKJNI(
		final CertStoreParameters parametrosEntrada)
	throws InvalidAlgorithmParameterException
	{
		super("ADDRESSBOOK",
				parametrosEntrada);
	}
}
