// Stand-in for the macOS JDK provider "Apple" (Keychain): KeyStore KeychainStore kept in a PKCS#12 file named by the system property stubs.keychain.KeychainStore.
package stubs.keychain;

import java.security.Provider;

import stubs.mscapi.KeyStoreArquivoSpi;

/**
 * Provider "Apple" com o KeyStore "KeychainStore": arquivo PKCS#12 na propriedade {@code stubs.keychain.KeychainStore},
 * senha em {@code stubs.keychain.senha}. Registro: {@code Security.addProvider(new stubs.keychain.Apple())}.
 */
public final class Apple extends Provider {

	private static final long serialVersionUID = 1L;

	public Apple() {
		super("Apple", "1.0", "Substituto do Keychain do macOS (arquivo PKCS#12)");
		put("KeyStore.KeychainStore", Keychain.class.getName());
	}

	/** KeyStore "KeychainStore". */
	public static final class Keychain extends KeyStoreArquivoSpi {
		public Keychain() {
			super("stubs.keychain", "KeychainStore");
		}
	}
}
