/*
 * Keeps the authorization servers' jwk urls as a set in an Ignite cache where each url is both key
 * and value. The constructor prepares the cache configuration once, with a persistence store when
 * enabled, and getCache gets or creates the cache from it on every call. add writes a url and
 * getAll scans every entry back into a set.
 */
package dcv.sm.dao.ignite;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.AuthServerJwkUrlDao;
import dcv.sm.persistence.CacheStoreFactoryBuilder;

import java.util.Set;
import java.util.stream.Collectors;

import javax.cache.Cache;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Dao that queries Ignite to lookup/save the authorization servers' jwk urls, keyed by url.
 */
public class AuthServerJwkUrlDaoIgnite extends BaseDaoIgnite<String> implements AuthServerJwkUrlDao {
    private static final String CACHE_NAME = "AuthServerJwkUrl";

    private final Ignite mIgnite;
    private final CacheConfiguration<String, String> mCacheConfiguration;

    @Inject
    public AuthServerJwkUrlDaoIgnite(Ignite ignite, BrokerConfiguration brokerConfiguration,
            CacheStoreFactoryBuilder<String> cacheStoreFactoryBuilder) {
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(cacheStoreFactoryBuilder != null, "cacheStoreFactoryBuilder is null.");

        mIgnite = ignite;
        mCacheConfiguration = buildBaseCacheConfiguration(CACHE_NAME, brokerConfiguration);
        setupPersistenceIfEnabled(mCacheConfiguration, CACHE_NAME, brokerConfiguration, cacheStoreFactoryBuilder);
    }

    @Override
    public void add(String publicJwkUrl) {
        Preconditions.checkArgument(StringUtils.isNotBlank(publicJwkUrl), "publicJwkUrl is blank.");
        // Using the url as its own key makes adding the same url twice overwrite one entry, so the
        // cache never holds duplicates.
        getCache().put(publicJwkUrl, publicJwkUrl);
    }

    @Override
    public Set<String> getAll() {
        final ScanQuery<String, String> query = new ScanQuery<>();
        try (final QueryCursor<Cache.Entry<String, String>> cursor = getCache().query(query)) {
            // Values are collected into a set; because each key equals its value, there is one
            // element per cached url, and an empty cache gives an empty set.
            return cursor.getAll().stream().map(Cache.Entry::getValue).collect(Collectors.toSet());
        }
    }

    @Override
    IgniteCache<String, String> getCache() {
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }
}
