package br.com.seldetra.x509.certificado.cache;

import br.com.seldetra.comuns.cache.impl.CacheEmMemoria;
import br.com.seldetra.x509.certificado.X509Certificado;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Esta classe é um cache de certificados implementado em memória, onde cada instância da classe armazena
 * um cache na memória e em seu próprio escopo.
 *  
 */
public class CacheX509CertificadoEmMemoria extends CacheEmMemoria<String, X509Certificado> {
	
	private static final Logger LOG = LoggerFactory.getLogger(CacheX509CertificadoEmMemoria.class);
	
	/**
	 * Cria um cache de certificados na memória. Os itens do cache ainda não são populados.
	 * 
	 * @see ICacheX509Certificado#get(String)
	 */
	public CacheX509CertificadoEmMemoria() {
	}
	
	/**
	 * Cria um cache de certificados na memória a partir de um repositório inicial.
	 * 
	 * A chave de entidade do certificado é utilizada para armazená-lo.
	 * 
	 * @param repositorioInicial lista de certificados que deve compor o cache
	 * 
	 * @see ICacheX509Certificado#get(String)
	 */
	public CacheX509CertificadoEmMemoria(List<X509Certificado> repositorioInicial) {
		// A null list leaves the cache empty.
		if (repositorioInicial == null) {
			return;
		}
		
		for (X509Certificado certAtual : repositorioInicial) {
			final String chave = certAtual.getChaveDeEntidade();
			// Only null is rejected here. An empty entity key is still stored, unlike in the LCAR
			// cache.
			if (chave == null) {
				LOG.warn("O certificado {} não possui chave de entidade", certAtual.getAssuntoCN());
			} else {
				this.put(chave, certAtual);
				LOG.debug("O certificado '{}' foi mapeado no cache com a chave {}'", certAtual.getAssuntoCN(), chave);
			}
		}
	}

}
