package br.com.seldetra.x509.repositorios.api;

import br.com.seldetra.x509.repositorios.excecoes.ExcecaoCarregandoKeyStore;

import java.security.KeyStore;

/**
 * FabricaDeKeyStoreLocator creates implementations through Class.newInstance, so each one needs an
 * accessible no-argument constructor.
 */
public interface KeyStoreLocator {
	/**
	 * <p>
	 * Carrega o provedor.
	 * </p>
	 * 
	 * @param provedor
	 * @return boolean true - se encontrou provedor, senão retorna false.
	 */
	boolean carregarProvider(String provedor);

	/**
	 * <p>
	 * Retorna uma instancia single do KeyStore carregado pela implementação corrente de {@linkplain KeyStoreLocator}.
	 * </p>
	 * <p>
	 * Quando for uma implementação de cadeia, poderá utilizar o parâmetro para especificar o identificador da cadeia.
	 * </p>
	 * 
	 * @param parametro
	 * @return
	 * @throws ExcecaoCarregandoKeyStore
	 */
	KeyStore getKeyStore(String parametro) throws ExcecaoCarregandoKeyStore;

	/**
	 * <p>
	 * Retorna uma instancia do KeyStore contendo as entradas da cadeia de certificação do repositório.
	 * </p>
	 * <p>
	 * Quando for uma implementação de cadeia, poderá utilizar o parâmetro para especificar o identificador da cadeia de certificação.
	 * </p>
	 * 
	 * @param parametro
	 * @return
	 * @throws ExcecaoCarregandoKeyStore
	 */
	KeyStore getCAKeyStore(String parametro) throws ExcecaoCarregandoKeyStore;

}
