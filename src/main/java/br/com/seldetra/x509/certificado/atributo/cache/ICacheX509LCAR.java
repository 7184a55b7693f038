package br.com.seldetra.x509.certificado.atributo.cache;

import br.com.seldetra.x509.certificado.atributo.X509CertificadoAtributo;
import br.com.seldetra.x509.lcr.X509LCR;

import java.util.Collection;
import java.util.Date;

/**
 * Métodos específicos a implementação de caches de LCARs.
 *
 */
public interface ICacheX509LCAR 
{
	/**
	 * Todos os LCARs mapeados com a chave informada são retornados.
	 * 
	 * @param chave 
	 * 		Chave do cache a ser pesquisada.
	 * @return
	 * 		Coleção de LCAR mapeadas pela chave pesquisada.
	 */
	public Collection<X509LCR> getAll(Object chave);
	
	/**
	 * Retorna a LCAR capaz de validar o certificado atributo
	 * na data atual.
	 * 
	 * @param certificadoAtributo
	 * 		Certificado atributo a tem a lcar pesquisada.
	 * @return
	 * 		X509LCR capaz de validar o certificado na data atual.
	 */
	public X509LCR getLCAR(X509CertificadoAtributo certificadoAtributo);
	
	/**
	 * Retorna a LCAR capaz de validar o certificado na data desejada.
	 * 
	 * @param certificadoAtributo
	 * 		Certificado que tem a lcar pesquisada.
	 * @param validacao 
	 * 		Data que deseja-se que a LCAR seja capz de provar que o certificado foi válido.
	 * @return
	 * 		X509LCR capaz de validar o certificado.
	 */
	public X509LCR getLCAR(X509CertificadoAtributo certificadoAtributo, Date validacao);
	
	/**
	 * O cache de LCAR mantém um provedor padrão, mas esse padrão pode ser
	 * modificado.
	 * 
	 * @return
	 */
	public String getProviderPadrao();
	
	/**
	 * O cache de LCAR mantém um provedor padrão, mas esse padrão pode ser
	 * modificado.
	 * 
	 * @param providerPadrao
	 */
	public void setProviderPadrao(String providerPadrao);
}
