package br.com.seldetra.x509.BRyX509;

import java.util.Map;

/**
 * Estrutura de entrada para dupla chave valor
 *
 * @param <K> tipo da chave
 * @param <V> tipo do valor
 */
public final class MutableEntry<K, V> implements Map.Entry<K, V> {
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
     * @param key   chave
     * @param value valor
     */
    public MutableEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The key is fixed at construction; only the value can be replaced.
     */
    @Override
    public final K getKey() {
        return this.key;
    }

    @Override
    public final V getValue() {
        return this.value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final V setValue(final V value) {
        // The previous value is returned, as Map.Entry.setValue requires, and may be null.
        final V old = this.value;
        this.value = value;
        return old;
    }

}
