package br.com.seldetra.x509.BRyX509;

import java.util.Map;

/**
 * Same rules as MutableEntry: the key is fixed and only the value can be replaced.
 */
public final class MutableEntryCopy <K, V> implements Map.Entry<K, V> {
	
	/**
	 * chave
	 */
	private final K key;
	
	/**
	 * valor
	 */
	private V value;

	/**
	 * Construtor para elemento do cache
	 * 
	 * @param key chave
	 * @param value valor
	 */
	public MutableEntryCopy(final K key, final V value) {
		// Calls the Object constructor.
		super();
		this.key = key;
		this.value = value;
	}

	
	@Override
	public final K getKey() {
		return this.key;
	}

	@Override
	public final V getValue() {
		return value;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final V setValue(final V value) {
		final V old = this.value;
		this.value = value;
		return old;
	}

}
