/*
 * Keeps per-owner, per-DCV-server session counters in a distributed Ignite cache that is also
 * exposed as a SQL table. Each counter is keyed by OwnerSessionCounter.buildId(owner,
 * dcvServerId). Increments, decrements and arbitrary deltas all go through the package-private
 * updateCounter, which runs an entry processor atomically on the key and enforces a cap and a
 * floor of zero. Lookups and bulk deletes by server use SQL on the indexed dcvServerId column.
 * Every operation gets the cache through getCache, which uses the configuration built once in the
 * constructor.
 */
package dcv.sm.dao.ignite;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.OwnerSessionCounterDao;
import dcv.sm.model.OwnerSessionCounter;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;
import org.apache.ignite.cache.CacheEntryProcessor;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.cache.QueryIndex;
import org.apache.ignite.cache.QueryIndexType;
import org.apache.ignite.cache.affinity.rendezvous.RendezvousAffinityFunction;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.configuration.CacheConfiguration;

@Slf4j
@SuppressWarnings({"unchecked"})
public class OwnerSessionCounterDaoIgnite extends BaseDaoIgnite<OwnerSessionCounter> implements OwnerSessionCounterDao {

    // Serves as both the cache name and the SQL table name, so the query strings below depend on
    // it.
    private static final String CACHE_NAME = "userVirtualSessionCounters";
    // These field names become SQL columns through the QueryEntity, and the queries filter on
    // dcvServerId.
    private static final String DCV_SERVER_ID_FIELD = "dcvServerId";
    private static final String SESSION_COUNT_FIELD = "sessionCount";
    private static final String DCV_SERVER_ID_ASC_IDX = "DCV_SERVER_ID_ASC_IDX";
    private final Ignite mIgnite;
    private final CacheConfiguration<String, OwnerSessionCounter> mCacheConfiguration;
    private final BrokerConfiguration mBrokerConfiguration;

    @Inject
    public OwnerSessionCounterDaoIgnite(final Ignite ignite, final BrokerConfiguration brokerConfiguration) {
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");

        mIgnite = ignite;
        mBrokerConfiguration = brokerConfiguration;
        // Only the configuration is built here; the cache itself is obtained or created on the
        // first getCache call.
        mCacheConfiguration = buildCacheConfiguration();
    }

    private CacheConfiguration<String, OwnerSessionCounter> buildCacheConfiguration() {
        final CacheConfiguration<String, OwnerSessionCounter> cacheCfg = new CacheConfiguration<>();
        cacheCfg.setName(CACHE_NAME);
        cacheCfg.setAffinity(new RendezvousAffinityFunction());
        // ATOMIC mode has no transactions, but a single-key invoke is still atomic, and the
        // counter updates rely on that.
        cacheCfg.setAtomicityMode(CacheAtomicityMode.ATOMIC);

        final QueryEntity queryEntity = new QueryEntity();
        queryEntity.setTableName(CACHE_NAME);
        queryEntity.setKeyType(String.class.getName());
        queryEntity.setValueType(OwnerSessionCounter.class.getName());
        final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put(DCV_SERVER_ID_FIELD, String.class.getName());
        fields.put(SESSION_COUNT_FIELD, Integer.class.getName());

        queryEntity.setFields(fields);

        // The sorted index on dcvServerId backs the lookup and delete queries that filter by
        // server.
        final QueryIndex dcvServerIdAscIdx = new QueryIndex(DCV_SERVER_ID_FIELD, QueryIndexType.SORTED);
        dcvServerIdAscIdx.setName(DCV_SERVER_ID_ASC_IDX);
        final Collection<QueryIndex> indexes = Collections.singletonList(dcvServerIdAscIdx);
        queryEntity.setIndexes(indexes);
        cacheCfg.setQueryEntities(Collections.singletonList(queryEntity));
        // With PRIMARY_SYNC, a write returns once the primary copy is updated, and the backups
        // (count taken from configuration) are updated asynchronously.
        cacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.PRIMARY_SYNC);
        cacheCfg.setBackups(mBrokerConfiguration.getBackupCount());

        return cacheCfg;
    }

    @Override
    public Collection<OwnerSessionCounter> getAllByDcvServerId(final String dcvServerId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");

        final IgniteCache<String, OwnerSessionCounter> counters = getCache();
        // The server id is bound as a parameter, and only constant names are concatenated into the
        // statement; _val selects the whole stored value object.
        final SqlFieldsQuery sql = new SqlFieldsQuery("select _val from " + CACHE_NAME + " where " + DCV_SERVER_ID_FIELD + " = ?");
        sql.setArgs(dcvServerId);

        try (final FieldsQueryCursor<List<?>> values = counters.query(sql)) {
            // Each row holds one column, the value, and the raw cast turns the list of objects
            // into the declared type. An unmatched id yields an empty list, and try-with-resources
            // closes the cursor.
            return (Collection) values.getAll().stream().map(l -> l.get(0)).collect(Collectors.toList());
        }
    }

    @Override
    public boolean remove(final String owner, final String dcvServerId, final OwnerSessionCounter oldValue) {
        Preconditions.checkArgument(StringUtils.isNotBlank(owner), "owner is blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");
        Preconditions.checkArgument(oldValue != null, "oldValue is null.");

        final String key = OwnerSessionCounter.buildId(owner, dcvServerId);
        // This remove is conditional: it deletes only if the stored value still equals oldValue
        // and returns false otherwise, so a counter changed concurrently is kept.
        return getCache().remove(key, oldValue);
    }

    @Override
    public long incrementCounter(final String owner, final String dcvServerId, final Integer maxCount) {
        Preconditions.checkArgument(StringUtils.isNotBlank(owner), "owner is blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");
        Preconditions.checkArgument(maxCount != null, "maxCount is null.");
        Preconditions.checkArgument(maxCount > 0, "maxCount is equal or less than 0.");

        // Returns 1 if the increment was applied and 0 if it would push the count above maxCount.
        return updateCounter(owner, dcvServerId, 1, maxCount);
    }

    @Override
    public long decrementCounter(final String owner, final String dcvServerId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(owner), "owner is blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");

        // A cap of Integer.MAX_VALUE means a decrement is never refused; the processor's floor of
        // zero keeps the count from going negative.
        return updateCounter(owner, dcvServerId, -1, Integer.MAX_VALUE);
    }

    @Override
    public long updateCounter(final String owner, final String dcvServerId, final Integer delta) {
        Preconditions.checkArgument(StringUtils.isNotBlank(owner), "owner is blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");
        Preconditions.checkArgument(delta != null, "delta is null.");

        // The delta is uncapped, and negative deltas clamp at zero: a count of 2 with delta -5
        // becomes 0.
        return updateCounter(owner, dcvServerId, delta, Integer.MAX_VALUE);
    }

    @VisibleForTesting
    long updateCounter(final String owner, final String dcvServerId, final Integer increment, final Integer maxCount) {
        final IgniteCache<String, OwnerSessionCounter> counters = getCache();
        final String key = OwnerSessionCounter.buildId(owner, dcvServerId);

        // The lambda reads everything from the invoke arguments and captures nothing. Together
        // with the Serializable cast, this lets it be shipped to and run on the node that holds
        // the key, atomically for that key.
        return counters.invoke(key, (CacheEntryProcessor<String, OwnerSessionCounter, Long> & Serializable) (entry, arguments) -> {
            final String newOwner = (String) arguments[0];
            final String newDcvServerId = (String) arguments[1];
            final Integer newIncrement = (Integer) arguments[2];
            final Integer newMaxCount = (Integer) arguments[3];

            // For an absent key, a new counter is stored with max(0, increment). For example,
            // increment -1 creates a counter of 0 and still returns 1; only an increment above the
            // cap is refused.
            if (!entry.exists()) {
                if (newIncrement > newMaxCount) {
                    return 0L;
                }
                entry.setValue(new OwnerSessionCounter(newOwner, newDcvServerId, Math.max(0, newIncrement)));
                return 1L;

            } else {
                final OwnerSessionCounter ownerSessionCounter = entry.getValue();
                // The count is clamped at zero before the cap check. With count 3, maxCount 3 and
                // increment 1, the result is 4 > 3, so 0 is returned and the entry is untouched;
                // with count 2 the result is 3 and the update succeeds.
                final Integer newCount = Math.max(0, ownerSessionCounter.getSessionCount() + newIncrement);
                if (newCount > newMaxCount) {
                    return 0L;
                }
                ownerSessionCounter.setSessionCount(newCount);
                // setValue records the mutated object; changing it in place alone is not
                // guaranteed to be written back.
                entry.setValue(ownerSessionCounter);
                return 1L;
            }
        }, owner, dcvServerId, increment, maxCount);
    }

    @Override
    public long removeByDcvServerId(final String dcvServerId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");

        final IgniteCache<String, OwnerSessionCounter> counters = getCache();
        // A single SQL DELETE removes every counter of the server instead of iterating over keys.
        final SqlFieldsQuery sql = new SqlFieldsQuery("DELETE FROM " + CACHE_NAME + " where " + DCV_SERVER_ID_FIELD + " = ?");
        sql.setArgs(dcvServerId);

        try (final FieldsQueryCursor<List<?>> values = counters.query(sql)) {
            // getUpdatedCount reads the affected-row count from the cursor, which is logged and
            // returned.
            long updatedCount = getUpdatedCount(values);
            log.debug("Removed {} counter/s.", updatedCount);
            return updatedCount;
        }
    }

    @VisibleForTesting
    @Override
    IgniteCache<String, OwnerSessionCounter> getCache() {
        // getOrCreateCache creates the cache on first use and reuses it afterwards, so every
        // method sees the same data.
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }
}
