// Stand-in for the Windows JDK provider SunMSCAPI (Windows certificate store): KeyStores Windows-MY / Windows-ROOT kept in PKCS#12 files named by system properties.
package stubs.mscapi;

import java.security.Provider;

/**
 * Provider "SunMSCAPI" com os KeyStores "Windows-MY" e "Windows-ROOT" ({@link KeyStoreArquivoSpi}); as assinaturas com
 * as chaves lidas ficam com os providers do JDK. Registro: {@code Security.addProvider(new stubs.mscapi.SunMSCAPI())}.
 */
public final class SunMSCAPI extends Provider {

	private static final long serialVersionUID = 1L;

	public SunMSCAPI() {
		super("SunMSCAPI", "1.0", "Substituto do repositório de certificados do Windows (arquivos PKCS#12)");
		put("KeyStore.Windows-MY", KeyStoreArquivoSpi.My.class.getName());
		put("KeyStore.Windows-ROOT", KeyStoreArquivoSpi.Root.class.getName());
	}
}
