/*
 * Writes string key/value pairs into an Ignite cache named HealthTest, built from the base
 * configuration and passed to setupPersistenceIfEnabled. Callers use it only through add, which
 * rejects a blank key or value before writing and overwrites any value already stored under the
 * key.
 */
package dcv.sm.dao.ignite;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.HealthCheckDao;
import dcv.sm.persistence.CacheStoreFactoryBuilder;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Dao that queries Ignite to lookup/save health check related data.
 */
public class HealthCheckDaoIgnite extends BaseDaoIgnite<String>  implements HealthCheckDao {
    private static final String CACHE_NAME = "HealthTest";

    private final Ignite mIgnite;
    private final CacheConfiguration<String, String> mCacheConfiguration;

    /**
     * All three arguments are checked for null before use; the configuration is built once and
     * reused by every getCache call.
     */
    @Inject
    public HealthCheckDaoIgnite(Ignite ignite,
                                BrokerConfiguration brokerConfiguration,
                                CacheStoreFactoryBuilder<String> cacheStoreFactoryBuilder) {
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(cacheStoreFactoryBuilder != null, "cacheStoreFactoryBuilder is null.");

        mIgnite = ignite;
        mCacheConfiguration = buildBaseCacheConfiguration(CACHE_NAME, brokerConfiguration);

        setupPersistenceIfEnabled(mCacheConfiguration,
                CACHE_NAME,
                brokerConfiguration,
                cacheStoreFactoryBuilder
        );
    }

    /**
     * Gets the HealthTest cache, creating it from mCacheConfiguration if it does not exist yet.
     */
    @Override
    IgniteCache<String, String> getCache() {
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }

    @Override
    public void add(String key, String value) {
        Preconditions.checkArgument(StringUtils.isNotBlank(key), "key is blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(value), "value is blank.");

        final IgniteCache<String, String> cache = getCache();
        cache.put(key, value);
    }
}
