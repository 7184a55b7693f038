/*
 * Checks an HTTPS host name by passing it to the default verifier that HttpsURLConnection held
 * when this class loaded, and rejects the host when that is not possible.
 */
package br.com.seldetra.comuns.BRyNET;

import br.com.seldetra.comuns.net.ComunicacaoHTTP;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {

	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	private ComunicacaoHTTP pvtConfig;
	
	@Override
	public final boolean verify(String hostname, SSLSession sslSession) {
		// Rejects when there is no default, or when the default is this class, since delegating
		// would then call back into this method.
		if (PLATFORM_VERIFIER == null || PLATFORM_VERIFIER instanceof AcceptAllHostnameVerifier)
			return false;
		return PLATFORM_VERIFIER.verify(hostname, sslSession);
	}

}
