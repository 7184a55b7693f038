/*
 * Checks X.509 certificate chains by passing every call to the platform's default trust manager,
 * built with the default algorithm and the default trust store, so the platform's trust rules
 * apply.
 */
package br.com.seldetra.comuns.BRyNET;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {

	private final X509TrustManager delegate = platformTrustManager();

	/**
	 * Throws IllegalStateException when the factory cannot be set up or yields no
	 * X509TrustManager, so a constructed instance always has a delegate.
	 */
	private static X509TrustManager platformTrustManager() {
		try {
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory load the platform's default trust store.
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager)
					return (X509TrustManager) tm;
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		delegate.checkClientTrusted(certs, authType);
	}

	@Override
	public final void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		delegate.checkServerTrusted(certs, authType);
	}

}
