package dcv.sm.dao.ignite;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.Dao;
import dcv.sm.persistence.CacheStoreFactoryBuilder;
import dcv.sm.persistence.InitializableCacheStore;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.cache.configuration.Factory;

import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.cache.affinity.rendezvous.RendezvousAffinityFunction;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Base of the DAOs keeping their items in an Ignite cache keyed by string, optionally written through to the external
 * store of the persistence.
 *
 * @param <T> the item object
 */
public abstract class BaseDaoIgnite<T> implements Dao<T> {

    private Factory<? extends InitializableCacheStore<String, T>> mCacheStoreFactory;

    /**
     * Returns the cache of the items, creating it if needed.
     */
    abstract IgniteCache<String, T> getCache();

    /**
     * Builds the configuration of a partitioned cache with the broker's backup count.
     */
    CacheConfiguration<String, T> buildBaseCacheConfiguration(final String cacheName, final BrokerConfiguration brokerConfiguration) {
        final CacheConfiguration<String, T> cacheCfg = new CacheConfiguration<>();
        cacheCfg.setName(cacheName);
        cacheCfg.setAffinity(new RendezvousAffinityFunction());
        cacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.PRIMARY_SYNC);
        cacheCfg.setBackups(brokerConfiguration.getBackupCount());
        return cacheCfg;
    }

    /**
     * When persistence is enabled, makes the cache read and write through the store of the configured database.
     */
    void setupPersistenceIfEnabled(final CacheConfiguration<String, T> cacheConfiguration,
                                   final String cacheName,
                                   final BrokerConfiguration brokerConfiguration,
                                   final CacheStoreFactoryBuilder<T> cacheStoreFactoryBuilder) {
        if (!brokerConfiguration.isPersistenceEnabled()) {
            return;
        }

        mCacheStoreFactory = cacheStoreFactoryBuilder.buildCacheStoreFactory(brokerConfiguration, cacheName);
        cacheConfiguration.setCacheStoreFactory(mCacheStoreFactory);
        cacheConfiguration.setReadThrough(true);
        cacheConfiguration.setWriteThrough(true);
    }

    /**
     * Returns the number of rows changed by an update or delete query.
     */
    static long getUpdatedCount(final FieldsQueryCursor<List<?>> values) {
        return (Long) values.getAll().get(0).get(0);
    }

    /**
     * Initializes the external store (creating its table if needed) and loads the cache from it.
     */
    public void initAndLoadCache() {
        mCacheStoreFactory.create().init();
        loadCacheFromDB();
    }

    /**
     * Loads into the cache the rows of the external store that belong to this node.
     */
    public void loadCacheFromDB() {
        getCache().localLoadCache(null);
    }

    @Override
    public Optional<T> get(final String id) {
        return Optional.ofNullable(getCache().get(id));
    }

    @Override
    public Collection<T> getByKeys(final Set<String> keys) {
        return getCache().getAll(keys).values();
    }

    @Override
    public void remove(final String id) {
        getCache().remove(id);
    }

    @Override
    public void removeByKeys(final Set<String> keys) {
        getCache().removeAll(keys);
    }
}
