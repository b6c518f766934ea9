package dcv.sm.utils;

import com.google.common.cache.CacheBuilder;

/**
 * Factory to return {@link com.google.common.cache.CacheBuilder} instances.
 */
public class CacheBuilderFactory {

    /**
     * Builds a new {@link com.google.common.cache.CacheBuilder}
     *
     * @param <K> the key type
     * @param <V> the value type
     * @return a {@link com.google.common.cache.CacheBuilder}
     */
    @SuppressWarnings("unchecked")
    public <K, V> CacheBuilder<K, V> newCacheBuilder() {
        // newBuilder returns CacheBuilder<Object, Object>; this unchecked cast only retypes
        // generics, which runtime erasure ignores.
        return (CacheBuilder<K, V>) CacheBuilder.newBuilder();
    }
}
