/*
 * Keeps hostname port mappings in an Ignite cache keyed by the source hostname and reads them all
 * back. add stores a mapping under its source hostname, so a later mapping for the same hostname
 * replaces the earlier one. getAll scans the whole cache. The constructor only builds the base
 * configuration and does not call setupPersistenceIfEnabled, and the cache itself is created on
 * first use through getCache.
 */
package dcv.sm.dao.ignite;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.HostnamePortMappingDao;
import dcv.sm.model.HostnamePortMapping;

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
 * Dao that queries Ignite to lookup/save hostname port mappings, keyed by source hostname.
 */
public class HostnamePortMappingDaoIgnite extends BaseDaoIgnite<HostnamePortMapping>
        implements HostnamePortMappingDao {

    private static final String CACHE_NAME = "HostnamePortMapping";

    private final Ignite mIgnite;
    private final CacheConfiguration<String, HostnamePortMapping> mCacheConfiguration;

    @Inject
    public HostnamePortMappingDaoIgnite(Ignite ignite,
                                        BrokerConfiguration brokerConfiguration) {
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");

        mIgnite = ignite;
        mCacheConfiguration = buildBaseCacheConfiguration(CACHE_NAME, brokerConfiguration);
    }

    /**
     * The source and its hostname are checked because the hostname becomes the key; a null source
     * or a blank hostname fails with IllegalArgumentException before the cache is touched.
     */
    @Override
    public void add(HostnamePortMapping hostnamePortMapping) {
        Preconditions.checkArgument(hostnamePortMapping != null, "hostnamePortMapping is null.");
        Preconditions.checkArgument(hostnamePortMapping.getSrc() != null,
                "hostnamePortMapping.getSrc() is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(hostnamePortMapping.getSrc().getHostname()),
                "hostnamePortMapping.getSrc().getHostname() is blank.");
        final IgniteCache<String, HostnamePortMapping> cache = getCache();
        cache.put(hostnamePortMapping.getSrc().getHostname(), hostnamePortMapping);
    }

    /**
     * A scan query with no filter visits every entry, loads all values into memory and gathers
     * them into a Set. Mappings equal under HostnamePortMapping's equality therefore appear once,
     * and an empty cache yields an empty set.
     */
    @Override
    public Set<HostnamePortMapping> getAll() {
        IgniteCache<String, HostnamePortMapping> mappings = getCache();
        final ScanQuery<String, HostnamePortMapping> query = new ScanQuery<>();
        try (final QueryCursor<Cache.Entry<String, HostnamePortMapping>> cursor = mappings.query(query)) {
            return cursor.getAll().stream()
                    .map(Cache.Entry::getValue)
                    .collect(Collectors.toSet());
        }
    }

    /**
     * Returns the existing cache with this name or creates it from mCacheConfiguration.
     */
    @Override
    IgniteCache<String, HostnamePortMapping> getCache() {
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }
}
