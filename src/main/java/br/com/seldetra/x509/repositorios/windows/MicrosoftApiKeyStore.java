package br.com.seldetra.x509.repositorios.windows;

import br.com.seldetra.x509.repositorios.api.KeyStoreLocator;
import br.com.seldetra.x509.repositorios.api.RepositorioLocator;
import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;

import java.security.KeyStore;
import java.security.Security;

/**
 * Localiza os repositórios de certificados do Windows (Certificados Pessoais e Autoridades Certificadoras Raiz) pelos
 * providers SunMSCAPI (KeyStores "Windows-MY" / "Windows-ROOT") ou bry-jce-msks (KeyStores "MY" / "ROOT").
 */
public class MicrosoftApiKeyStore implements KeyStoreLocator {

	private static final String SUNMSCAPI = "SunMSCAPI";
	private static final String BRY_JCE_MSKS = "bry-jce-msks";
	private static final String BRY_JCE_MSKS_PROVIDER_CLASS = "br.com.seldetra.jce.provider.ms.BRyJCEMSKSProvider";

	/**
	 * Garante que o provider esteja registrado.
	 * 
	 * @param provedor "sunmscapi" (registrado pelo próprio JDK do Windows) ou "bry-jce-msks"
	 * @return se o provider está registrado
	 */
	@Override
	public boolean carregarProvider(String provedor) {
		if (BRY_JCE_MSKS.equalsIgnoreCase(provedor)) {
			return RepositorioLocator.carregaProvider(BRY_JCE_MSKS_PROVIDER_CLASS);
		}
		return Security.getProvider(SUNMSCAPI.equalsIgnoreCase(provedor) ? SUNMSCAPI : provedor) != null;
	}

	/** {@inheritDoc} Repositório de Certificados Pessoais. */
	@Override
	public KeyStore getKeyStore(String provedor) throws ExcecaoCarregandoKeyStore {
		return carregar(provedor, "MY");
	}

	/** {@inheritDoc} Repositório de Autoridades Certificadoras Raiz. */
	@Override
	public KeyStore getCAKeyStore(String provedor) throws ExcecaoCarregandoKeyStore {
		return carregar(provedor, "ROOT");
	}

	private KeyStore carregar(String provedor, String repositorio) throws ExcecaoCarregandoKeyStore {
		try {
			final KeyStore keyStore;
			if (BRY_JCE_MSKS.equalsIgnoreCase(provedor)) {
				keyStore = KeyStore.getInstance(repositorio, BRY_JCE_MSKS);
			} else {
				keyStore = KeyStore.getInstance("Windows-" + repositorio, SUNMSCAPI.equalsIgnoreCase(provedor) ? SUNMSCAPI : provedor);
			}
			keyStore.load(null, null);
			return keyStore;
		} catch (Exception e) {
			throw new ExcecaoCarregandoKeyStore(e);
		}
	}
}
