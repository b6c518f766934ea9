/*
 * Stores DNS mappings for servers in an Ignite cache keyed by a string made from the server id
 * type and the server id. The constructor builds one cache configuration that every later call
 * reuses. The cache is replicated and declares a SQL table with a timestamp column so that old
 * entries can be deleted by SQL. Single puts and gets build the key internally, while bulk puts
 * take keys that the caller has already built.
 */
package dcv.sm.dao.ignite;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.ServerDnsMappingDao;
import dcv.sm.model.ServerDnsMapping;
import dcv.sm.model.ServerIdType;
import dcv.sm.persistence.CacheStoreFactoryBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.cache.Cache;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.configuration.CacheConfiguration;

public class ServerDnsMappingDaoIgnite extends BaseDaoIgnite<ServerDnsMapping> implements ServerDnsMappingDao {

    /**
     * Used as both the Ignite cache name and the SQL table name, so the DELETE in removeAllBefore
     * targets the table declared by the query entity.
     */
    private static final String CACHE_NAME = "ServerDnsMapping";
    /**
     * Public so that the column name used in the query entity and in the DELETE statement stays
     * the same.
     */
    public static final String TIMESTAMP_SQL_FIELD = "timestamp";
    /**
     * Used only by getCache, which resolves the cache on each call.
     */
    private final Ignite mIgnite;
    private final CacheConfiguration<String, ServerDnsMapping> mCacheConfiguration;

    /**
     * Joins the type and the id in buildCacheKey; for example, a type whose string form is T and
     * the id abc give the key "T:abc".
     */
    private static final String KEY_SEPARATOR = ":";

    @Inject
    public ServerDnsMappingDaoIgnite(final Ignite ignite,
                                     final BrokerConfiguration brokerConfiguration,
                                     final CacheStoreFactoryBuilder<ServerDnsMapping> cacheStoreFactoryBuilder) {
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(cacheStoreFactoryBuilder != null, "cacheStoreFactoryBuilder is null.");

        mIgnite = ignite;
        // Starts from the inherited base configuration; the replicated mode and backup reads set
        // below then override that base.
        mCacheConfiguration = buildBaseCacheConfiguration(CACHE_NAME, brokerConfiguration);
        // In replicated mode every node keeps a full copy of all mappings.
        mCacheConfiguration.setCacheMode(CacheMode.REPLICATED);
        // Lets a node answer reads from its own backup copy instead of asking the primary node.
        mCacheConfiguration.setReadFromBackup(true);
        setupPersistenceIfEnabled(mCacheConfiguration, getCacheName(), brokerConfiguration, cacheStoreFactoryBuilder);

        // Without this query entity Ignite exposes no SQL table for the cache, and the DELETE in
        // removeAllBefore would fail.
        final QueryEntity queryEntity = new QueryEntity();
        queryEntity.setTableName(CACHE_NAME);
        queryEntity.setKeyType(String.class.getName());
        queryEntity.setValueType(ServerDnsMapping.class.getName());
        // A LinkedHashMap keeps the column order as it is inserted; timestamp is the only column
        // declared.
        final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put(TIMESTAMP_SQL_FIELD, String.class.getName());
        queryEntity.setFields(fields);

        mCacheConfiguration.setQueryEntities(Collections.singletonList(queryEntity));
    }

    @Override
    public void add(final ServerDnsMapping serverDnsMapping) {
        Preconditions.checkArgument(serverDnsMapping != null, "serverDnsMapping is null.");
        // Builds the key from the mapping's own type and id, so get with the same pair finds it.
        getCache().put(buildCacheKey(serverDnsMapping.getServerIdType(), serverDnsMapping.getServerId()), serverDnsMapping);
    }

    @Override
    public void addAll(final Map<String, ServerDnsMapping> serverDnsMappings) {
        Preconditions.checkArgument(serverDnsMappings != null, "serverDnsMappings is null.");
        getCache().putAll(serverDnsMappings);
    }

    @Override
    public ServerDnsMapping get(final ServerIdType serverIdType, final String serverId) {
        Preconditions.checkArgument(serverIdType != null, "serverIdType is null");
        Preconditions.checkArgument(StringUtils.isNotBlank(serverId), "serverId is blank");
        // Returns null when no mapping is stored under the built key.
        return getCache().get(buildCacheKey(serverIdType, serverId));
    }

    @Override
    public Collection<ServerDnsMapping> getMappings() {
        final IgniteCache<String, ServerDnsMapping> mappings = getCache();
        final ScanQuery<String, ServerDnsMapping> query = new ScanQuery<>();
        // Scans every entry and collects all values into one in-memory list; try-with-resources
        // closes the cursor even if collecting throws.
        try (final QueryCursor<Cache.Entry<String, ServerDnsMapping>> cursor = mappings.query(query)) {
            return cursor.getAll().stream().map(Cache.Entry::getValue).collect(Collectors.toList());
        }
    }

    @Override
    public String buildCacheKey(final ServerIdType serverIdType, final String serverId) {
        return serverIdType + KEY_SEPARATOR + serverId;
    }

    @Override
    public void removeAllBefore(final Long timestampMillis) {
        final IgniteCache<String, ServerDnsMapping> serverDnsMappings = getCache();
        final SqlFieldsQuery sql = new SqlFieldsQuery("DELETE from " + CACHE_NAME
                + " where " + TIMESTAMP_SQL_FIELD + " < ?");
        sql.setArgs(timestampMillis);

        try (final FieldsQueryCursor<List<?>> values = serverDnsMappings.query(sql)) {
            // Reading the cursor makes the DELETE run to completion before the method returns.
            values.getAll();
        }
    }

    @Override
    IgniteCache<String, ServerDnsMapping> getCache() {
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }

    String getCacheName() {
        return CACHE_NAME;
    }
}
