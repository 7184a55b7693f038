package br.com.seldetra.comuns.cache.api;

import java.util.Map;

/**
 * Classe abstrata que define o padrão Estrategia de Cacheamento de objetos (Dados).
 * 
 * <p>Simples, porém funcional para o controle de itens a serem colocadas em 
 * caches de acordo com cada necessidade e problema a ser resolvido.</p>
 *
 * @param <K>	Tipo da chave do Hash
 * @param <V>	Tipo do objeto do Hash
 */
public abstract class EstrategiaDeCacheAbstract <K, V> implements Map<K, V> {

	/**
	 * Método que obtém a última instancia do arquivo no disco
	 * 
	 * @return Instancia do objeto
	 */
	public abstract V getUltima(final Object chave);
	
}
