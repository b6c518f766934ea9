package dcv.sm.persistence;

import org.apache.ignite.cache.store.CacheStore;

/**
 * Cache store which supports initialization.
 */
public interface InitializableCacheStore<K, V> extends CacheStore<K, V> {
    /**
     * Initialize cache store.
     */
    void init();
}
