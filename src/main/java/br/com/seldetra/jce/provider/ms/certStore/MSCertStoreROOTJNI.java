/*
 * Binds the inherited native certificate and CRL lookup to the store name ROOT. Fetching, parsing
 * and filtering all happen in the superclass.
 */
package br.com.seldetra.jce.provider.ms.certStore;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;

public final class MSCertStoreROOTJNI
extends MSCertStoreJNIAbstract
{
	public MSCertStoreROOTJNI(
		final CertStoreParameters parametrosEntrada) 
	throws InvalidAlgorithmParameterException 
	{
		super("ROOT", 
				parametrosEntrada);
	}
}
