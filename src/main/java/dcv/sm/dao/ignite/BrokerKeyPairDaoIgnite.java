/*
 * Base for DAOs that keep key pairs in an Ignite cache named by each subclass, keyed by the pair's
 * own cache key. The constructor asks the subclass for the cache name, builds the configuration
 * once and attaches the persistence store when enabled. getCache gets or creates the cache from it
 * on every call. add and addIfAbsent both validate the pair before writing, and getAll scans every
 * stored pair.
 */
package dcv.sm.dao.ignite;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.BrokerKeyPairDao;
import dcv.sm.model.BrokerKeyPair;
import dcv.sm.persistence.CacheStoreFactoryBuilder;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.cache.Cache;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Dao that queries Ignite to lookup/save key pairs, keyed by their cache key, in the cache named by the subclass.
 */
public abstract class BrokerKeyPairDaoIgnite extends BaseDaoIgnite<BrokerKeyPair> implements BrokerKeyPairDao {

    private final Ignite mIgnite;
    private final CacheConfiguration<String, BrokerKeyPair> mCacheConfiguration;

    public BrokerKeyPairDaoIgnite(Ignite ignite, BrokerConfiguration brokerConfiguration,
            CacheStoreFactoryBuilder<BrokerKeyPair> cacheStoreFactoryBuilder) {
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(cacheStoreFactoryBuilder != null, "cacheStoreFactoryBuilder is null.");

        mIgnite = ignite;
        // getCacheName is called from this constructor, before subclass fields exist, so
        // subclasses must return a static constant.
        mCacheConfiguration = buildBaseCacheConfiguration(getCacheName(), brokerConfiguration);
        setupPersistenceIfEnabled(mCacheConfiguration, getCacheName(), brokerConfiguration, cacheStoreFactoryBuilder);
    }

    abstract String getCacheName();

    @Override
    public Collection<BrokerKeyPair> getAll() {
        final ScanQuery<String, BrokerKeyPair> query = new ScanQuery<>();
        try (final QueryCursor<Cache.Entry<String, BrokerKeyPair>> cursor = getCache().query(query)) {
            // Reads every pair into memory before the cursor is closed; an empty cache gives an
            // empty list.
            return cursor.getAll().stream().map(Cache.Entry::getValue).collect(Collectors.toList());
        }
    }

    @Override
    public boolean addIfAbsent(BrokerKeyPair brokerKeyPair) {
        checkKeyPair(brokerKeyPair);
        // Returns false, leaving the stored pair untouched, when another pair already has this
        // cache key.
        return getCache().putIfAbsent(brokerKeyPair.getCacheKey(), brokerKeyPair);
    }

    @Override
    public void add(BrokerKeyPair brokerKeyPair) {
        checkKeyPair(brokerKeyPair);
        getCache().put(brokerKeyPair.getCacheKey(), brokerKeyPair);
    }

    private void checkKeyPair(BrokerKeyPair brokerKeyPair) {
        Preconditions.checkArgument(brokerKeyPair != null, "brokerKeyPair is null.");
        // The cache key becomes the entry's key, so a blank one is rejected before any write.
        Preconditions.checkArgument(StringUtils.isNotBlank(brokerKeyPair.getCacheKey()), "brokerKeyPair.getCacheKey() is blank.");
    }

    @Override
    IgniteCache<String, BrokerKeyPair> getCache() {
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }
}
