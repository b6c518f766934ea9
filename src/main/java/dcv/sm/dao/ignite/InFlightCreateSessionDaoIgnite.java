/*
 * Tracks create-session requests that are still in flight, in an Ignite cache keyed by DCV session
 * id and queryable by DCV server id. The constructor builds a configuration whose SQL table
 * exposes the server id field, with a named sorted index on it. The cache is created on first use
 * through getCache. updateInFlight writes or replaces an entry, and getInFlightListByDcvServerId
 * runs a parameterized SQL query for one server. Each entry expires 120 seconds after it is
 * created, so old in-flight records drop out without an explicit delete.
 */
package dcv.sm.dao.ignite;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.InFlightCreateSessionDao;
import dcv.sm.model.InFlightCreateSession;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.cache.QueryIndex;
import org.apache.ignite.cache.QueryIndexType;
import org.apache.ignite.cache.affinity.rendezvous.RendezvousAffinityFunction;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Dao that queries Ignite to lookup/save in-flight session requests.
 */
@Slf4j
public class InFlightCreateSessionDaoIgnite extends BaseDistributedDao<InFlightCreateSession>
        implements InFlightCreateSessionDao {
    /**
     * Lifetime of each entry in seconds, counted from creation; overwriting an entry does not
     * restart it.
     */
    private static final int EXPIRE_SECONDS = 120;
    private static final String IN_FLIGHT_CREATE_SESSIONS_CACHE = "inFlightCreateSessions";
    /**
     * Field name on the cached object, used as the SQL column. The query string repeats this name
     * literally, so both must change together.
     */
    private static final String DCV_SERVER_ID_FIELD = "mDcvServerId";
    private static final String DCV_SERVER_ID_ASC_IDX = "DCV_SERVER_ID_ASC_IDX";

    private final Ignite mIgnite;
    private final CacheConfiguration<String, InFlightCreateSession> mCacheConfiguration;
    private final BrokerConfiguration mBrokerConfiguration;

    /**
     * Arguments are checked for null. mBrokerConfiguration is set before buildCacheConfiguration
     * because that method reads the backup count from it. No persistence setup is called for this
     * cache.
     */
    @Inject
    public InFlightCreateSessionDaoIgnite(Ignite ignite,
                                          BrokerConfiguration brokerConfiguration) {

        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        mIgnite = ignite;
        mBrokerConfiguration = brokerConfiguration;
        mCacheConfiguration = buildCacheConfiguration();
    }

    private CacheConfiguration<String, InFlightCreateSession> buildCacheConfiguration() {
        final CacheConfiguration<String, InFlightCreateSession> cacheCfg = new CacheConfiguration<>();
        cacheCfg.setName(IN_FLIGHT_CREATE_SESSIONS_CACHE);
        cacheCfg.setAffinity(new RendezvousAffinityFunction());
        // Eager TTL removes expired entries in the background rather than only when they are next
        // accessed.
        cacheCfg.setEagerTtl(true);
        cacheCfg.setExpiryPolicyFactory(CreatedExpiryPolicy.factoryOf(
                new Duration(TimeUnit.SECONDS, EXPIRE_SECONDS)));

        final QueryEntity queryEntity = new QueryEntity();
        queryEntity.setTableName(IN_FLIGHT_CREATE_SESSIONS_CACHE);
        queryEntity.setKeyType(String.class.getName());
        queryEntity.setValueType(InFlightCreateSession.class.getName());
        final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put(DCV_SERVER_ID_FIELD, String.class.getName());
        queryEntity.setFields(fields);

        // The sorted index on the server id serves the equality filter in
        // getInFlightListByDcvServerId, and it is given a fixed name instead of a generated one.
        final QueryIndex dcvServerIdAscIdx = new QueryIndex(DCV_SERVER_ID_FIELD, QueryIndexType.SORTED);
        dcvServerIdAscIdx.setName(DCV_SERVER_ID_ASC_IDX);
        final Collection<QueryIndex> indexes = Collections.singletonList(dcvServerIdAscIdx);
        queryEntity.setIndexes(indexes);
        cacheCfg.setQueryEntities(Collections.singletonList(queryEntity));
        // Writes return once the primary copy is updated; the backup count comes from the broker
        // configuration.
        cacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.PRIMARY_SYNC);
        cacheCfg.setBackups(mBrokerConfiguration.getBackupCount());
        return cacheCfg;
    }

    /**
     * Returns at most 1000 requests for the server, and rows beyond that are not returned. Their
     * order is not defined, since the query has no ORDER BY. Blank ids are rejected. Each row's
     * single _val column is the cached object, which is cast back, and try-with-resources closes
     * the cursor.
     */
    @Override
    public Collection<InFlightCreateSession> getInFlightListByDcvServerId(String dcvServerId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");
        final IgniteCache<String, InFlightCreateSession> requests = getCache();
        final String sqlQueryString = "select _val from " + IN_FLIGHT_CREATE_SESSIONS_CACHE
                + " where mDcvServerId = ? limit 1000";
        final SqlFieldsQuery query = new SqlFieldsQuery(sqlQueryString);
        query.setArgs(dcvServerId);
        try (final FieldsQueryCursor<List<?>> values = requests.query(query)) {
            return values.getAll().stream()
                    .map(l -> (InFlightCreateSession) l.get(0))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Keyed by DCV session id, so writing the same session again replaces the stored request
     * without resetting its 120-second expiry.
     */
    @Override
    public void updateInFlight(InFlightCreateSession inFlightCreateSession) {
        Preconditions.checkArgument(inFlightCreateSession != null,
                "inFlightCreateSessionRequest is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(inFlightCreateSession.getDcvSessionId()),
                "inFlightCreateSession.getDcvSessionId() is blank.");
        getCache().put(inFlightCreateSession.getDcvSessionId(), inFlightCreateSession);
    }

    /**
     * Returns the existing cache with this name or creates it from mCacheConfiguration.
     */
    @VisibleForTesting
    @Override
    IgniteCache<String, InFlightCreateSession> getCache() {
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }
}
