/*
 * Declares a key-value cache contract with a capacity query, plus a nested factory that builds a
 * cache for a given CacheType.
 */
package io.galvafen.library.mvp.ui.mvp.integration.cache;

import java.util.Set;

public interface Cache<K, V> {
    V get(K key);

    V put(K key, V value);

    V remove(K key);

    boolean containsKey(K key);

    Set<K> keySet();

    int size();

    void clear();

    int getMaxSize();

    /**
     * 构建一个适用于某个系统架构的 Cache策略
     */
    interface Factory {
        Cache build(CacheType cacheType);
    }
}
