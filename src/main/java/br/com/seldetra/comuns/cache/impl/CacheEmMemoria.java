package br.com.seldetra.comuns.cache.impl;

import br.com.seldetra.comuns.cache.api.EstrategiaDeCacheAbstract;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cache mantido em memória, no escopo de cada instância. Par em memória de
 * {@link br.com.seldetra.comuns.cache.api.CacheEmArquivoAbstract}.
 *
 * @param <K>	Tipo da chave do Hash
 * @param <V>	Tipo do objeto do Hash
 */
public class CacheEmMemoria<K, V> extends EstrategiaDeCacheAbstract<K, V> {

	private final Map<K, V> mapa = Collections.synchronizedMap(new HashMap<K, V>());

	public CacheEmMemoria() {
	}

	/**
	 * Em memória há uma única instância por chave: a última é a que está no mapa.
	 */
	@Override
	public V getUltima(final Object chave) {
		return mapa.get(chave);
	}

	@Override
	public int size() {
		return mapa.size();
	}

	@Override
	public boolean isEmpty() {
		return mapa.isEmpty();
	}

	@Override
	public boolean containsKey(Object chave) {
		return mapa.containsKey(chave);
	}

	@Override
	public boolean containsValue(Object valor) {
		return mapa.containsValue(valor);
	}

	@Override
	public V get(Object chave) {
		return mapa.get(chave);
	}

	@Override
	public V put(K chave, V valor) {
		return mapa.put(chave, valor);
	}

	@Override
	public V remove(Object chave) {
		return mapa.remove(chave);
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> m) {
		mapa.putAll(m);
	}

	@Override
	public void clear() {
		mapa.clear();
	}

	@Override
	public Set<K> keySet() {
		return mapa.keySet();
	}

	@Override
	public Collection<V> values() {
		return mapa.values();
	}

	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return mapa.entrySet();
	}
}
