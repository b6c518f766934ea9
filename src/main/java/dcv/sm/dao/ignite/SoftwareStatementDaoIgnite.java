/*
 * Stores software statements in an Ignite cache keyed by each statement's id, using the inherited
 * base configuration and persistence setup without changes. The cache declares no SQL table, so
 * data is read only by key or by a full scan. The constructor builds the configuration once, and
 * getCache resolves the cache from it on every call.
 */
package dcv.sm.dao.ignite;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.SoftwareStatementDao;
import dcv.sm.model.SoftwareStatement;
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
 * This class is the software statement DAO implementation for an Apache Ignite backed persistence.
 */
public class SoftwareStatementDaoIgnite extends BaseDaoIgnite<SoftwareStatement> implements SoftwareStatementDao {

    private static final String SOFTWARE_STATEMENT_CACHE = "SoftwareStatement";

    private final Ignite mIgnite;
    private final CacheConfiguration<String, SoftwareStatement> mCacheConfiguration;

    @Inject
    public SoftwareStatementDaoIgnite(final Ignite ignite,
                                      final BrokerConfiguration brokerConfiguration,
                                      final CacheStoreFactoryBuilder<SoftwareStatement> cacheStoreFactoryBuilder) {

        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(cacheStoreFactoryBuilder != null, "cacheStoreFactoryBuilder is null.");

        mIgnite = ignite;
        mCacheConfiguration = buildBaseCacheConfiguration(SOFTWARE_STATEMENT_CACHE, brokerConfiguration);
        // Persistence is attached to the configuration before any call to getCache, which creates
        // the cache from this configuration.
        setupPersistenceIfEnabled(mCacheConfiguration, SOFTWARE_STATEMENT_CACHE, brokerConfiguration, cacheStoreFactoryBuilder);
    }

    @Override
    public void add(final SoftwareStatement softwareStatement) {
        Preconditions.checkArgument(softwareStatement != null, "softwareStatement is null.");
        // A blank id is rejected because the id is the cache key.
        Preconditions.checkArgument(StringUtils.isNotBlank(softwareStatement.getId()), "softwareStatement.getId() is blank.");
        // Replaces any statement that is already stored under the same id.
        getCache().put(softwareStatement.getId(), softwareStatement);
    }

    @Override
    public boolean addIfAbsent(final SoftwareStatement softwareStatement) {
        Preconditions.checkArgument(softwareStatement != null, "softwareStatement is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(softwareStatement.getId()), "softwareStatement.getId() is blank.");
        // Returns true only when no entry existed for the id and the statement was stored; an
        // existing entry is left unchanged.
        return getCache().putIfAbsent(softwareStatement.getId(), softwareStatement);
    }

    @Override
    public Set<SoftwareStatement> getAll() {
        final IgniteCache<String, SoftwareStatement> softwareStatements = getCache();
        final ScanQuery<String, SoftwareStatement> query = new ScanQuery<>();
        try (final QueryCursor<Cache.Entry<String, SoftwareStatement>> cursor = softwareStatements.query(query)) {
            // Collecting into a Set merges values that are equal, so the result can hold fewer
            // items than the cache.
            return cursor.getAll().stream().map(Cache.Entry::getValue).collect(Collectors.toSet());
        }
    }

    @Override
    IgniteCache<String, SoftwareStatement> getCache() {
        // Creates the cache on the first call and returns the existing cache on later calls.
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }

}
