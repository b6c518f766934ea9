/*
 * Stores delete-session customer requests in an Ignite cache keyed by agent request id, and finds
 * the in-progress ones for a set of session ids. The constructor builds one cache configuration
 * and hands it to setupPersistenceIfEnabled. That configuration has a SQL table over the request's
 * agent request id, nested session id and state. Every method reaches the cache through getCache,
 * which creates it from that configuration on first use. Writes go through update, which
 * overwrites, or addIfAbsent, which keeps the first entry for a key; reads split the session ids
 * into batches of at most 100 and run one parameterized SQL query per batch, joining the results.
 */
package dcv.sm.dao.ignite;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.DeleteSessionCustomerRequestDao;
import dcv.sm.model.CustomerRequestState;
import dcv.sm.model.deleteSessions.DeleteSessionCustomerRequest;
import dcv.sm.persistence.CacheStoreFactoryBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.cache.Cache;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.inject.Inject;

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
 * Dao that queries Ignite to lookup/save delete session customer requests.
 */
public class DeleteSessionCustomerRequestDaoIgnite extends BaseDistributedDao<DeleteSessionCustomerRequest>
        implements DeleteSessionCustomerRequestDao {

    /**
     * The cache and its SQL table share this name, so the batch query selects from the same cache
     * that the puts write to.
     */
    private static final String DELETE_SESSION_CUSTOMER_REQUEST_CACHE = "deleteSessionCustomerRequest";
    private static final String AGENT_REQUEST_ID = "agentRequestId";
    /**
     * Dotted path into the request's nested data; it is registered as a query field and indexed,
     * while the SQL text refers to it by the short name below.
     */
    private static final String DCV_SESSION_ID_FIELD = "deleteSessionRequestData.sessionId";
    private static final String DCV_SESSION_ID_SQL_FIELD = "sessionId";
    private static final String STATE = "state";

    /**
     * Caps the number of "?" placeholders in one IN clause; a call with 250 ids runs three queries
     * covering 100, 100 and 50 ids.
     */
    private static final int SESSION_ID_QUERY_BATCH_SIZE = 100;
    private final Ignite mIgnite;
    private final CacheConfiguration<String, DeleteSessionCustomerRequest> mCacheConfiguration;
    private final BrokerConfiguration mBrokerConfiguration;

    /**
     * Arguments are checked before any field is set, so a null fails with
     * IllegalArgumentException. mBrokerConfiguration must be assigned before
     * buildCacheConfiguration runs, because that method reads the backup count and cache duration
     * from it.
     */
    @Inject
    public DeleteSessionCustomerRequestDaoIgnite(Ignite ignite,
                                                 BrokerConfiguration brokerConfiguration,
                                                 CacheStoreFactoryBuilder<DeleteSessionCustomerRequest> cacheStoreFactoryBuilder) {
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(cacheStoreFactoryBuilder != null, "cacheStoreFactoryBuilder is null.");

        mIgnite = ignite;
        mBrokerConfiguration = brokerConfiguration;
        mCacheConfiguration = buildCacheConfiguration();

        setupPersistenceIfEnabled(mCacheConfiguration,
                DELETE_SESSION_CUSTOMER_REQUEST_CACHE,
                brokerConfiguration,
                cacheStoreFactoryBuilder
        );
    }

    /**
     * Builds the configuration only; nothing exists in Ignite until getCache is called. The sorted
     * index on the session id supports the IN lookup in the batch query.
     */
    private CacheConfiguration<String, DeleteSessionCustomerRequest> buildCacheConfiguration() {
        final CacheConfiguration<String, DeleteSessionCustomerRequest> cacheCfg = new CacheConfiguration<>();
        cacheCfg.setName(DELETE_SESSION_CUSTOMER_REQUEST_CACHE);
        cacheCfg.setAffinity(new RendezvousAffinityFunction());

        final QueryEntity queryEntity = new QueryEntity();
        queryEntity.setTableName(DELETE_SESSION_CUSTOMER_REQUEST_CACHE);
        queryEntity.setKeyType(String.class.getName());
        queryEntity.setValueType(DeleteSessionCustomerRequest.class.getName());
        final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put(AGENT_REQUEST_ID, String.class.getName());
        fields.put(DCV_SESSION_ID_FIELD, String.class.getName());
        fields.put(STATE, CustomerRequestState.class.getName());

        queryEntity.setFields(fields);
        final Collection<QueryIndex> indexes =
                Collections.singletonList(new QueryIndex(DCV_SESSION_ID_FIELD, QueryIndexType.SORTED));
        queryEntity.setIndexes(indexes);

        // PRIMARY_SYNC lets a write return once the primary copy is updated, with the configured
        // number of backups brought up to date afterwards.
        cacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.PRIMARY_SYNC);
        cacheCfg.setBackups(mBrokerConfiguration.getBackupCount());
        // Eager TTL removes expired entries in the background rather than only when they are next
        // touched. Under CreatedExpiryPolicy, entries expire a fixed time after creation, and
        // later puts to the same key do not extend that life.
        cacheCfg.setEagerTtl(true);

        cacheCfg.setExpiryPolicyFactory(CreatedExpiryPolicy.factoryOf(
                new Duration(
                        TimeUnit.MILLISECONDS,
                        mBrokerConfiguration.getRequestCacheDuration().toMillis()))
        );
        cacheCfg.setQueryEntities(Collections.singletonList(queryEntity));
        return cacheCfg;
    }

    /**
     * Unconditional put keyed by agent request id: it replaces any stored request with that id, or
     * adds one if none exists. Blank ids are rejected before the cache is touched.
     */
    @Override
    public void update(DeleteSessionCustomerRequest deleteSessionCustomerRequest) {
        Preconditions.checkArgument(deleteSessionCustomerRequest != null,
                "deleteSessionCustomerRequest is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(
                deleteSessionCustomerRequest.getAgentRequestId()),
                "agentRequestId is blank.");

        final Cache<String, DeleteSessionCustomerRequest> customerRequestCache = getCache();
        customerRequestCache.put(deleteSessionCustomerRequest.getAgentRequestId(),
                deleteSessionCustomerRequest);
    }

    /**
     * Returns true only when no entry existed for the agent request id and this one was stored.
     * Otherwise it returns false and leaves the stored request unchanged.
     */
    @Override
    public boolean addIfAbsent(DeleteSessionCustomerRequest deleteSessionCustomerRequest) {
        Preconditions.checkArgument(deleteSessionCustomerRequest != null,
                "deleteSessionCustomerRequest is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(
                deleteSessionCustomerRequest.getAgentRequestId()),
                "agentRequestId is blank.");

        final Cache<String, DeleteSessionCustomerRequest> customerRequestCache = getCache();
        return customerRequestCache.putIfAbsent(
                deleteSessionCustomerRequest.getAgentRequestId(),
                deleteSessionCustomerRequest);
    }

    /**
     * An empty collection returns at once, without a query. The ids are copied into a list so they
     * can be sliced by index. Results keep batch order, and no deduplication is done across
     * batches.
     */
    @Override
    public Collection<DeleteSessionCustomerRequest> getBySessionIdsInProgressState(
            Collection<String> sessionIdCollection) {
        Preconditions.checkArgument(sessionIdCollection != null, "sessionIdCollection is null");
        if (sessionIdCollection.isEmpty()) {
            return Collections.emptyList();
        }
        final List<String> sessionIds = new ArrayList<>(sessionIdCollection);
        final List<DeleteSessionCustomerRequest> results = new ArrayList<>();
        for (int start = 0; start < sessionIds.size(); start += SESSION_ID_QUERY_BATCH_SIZE) {
            final int end = Math.min(start + SESSION_ID_QUERY_BATCH_SIZE, sessionIds.size());
            results.addAll(getBySessionIdsInProgressStateBatch(sessionIds.subList(start, end)));
        }
        return results;
    }

    /**
     * Builds one "?" per id; three ids give "in (?, ?, ?) and state = ?". args holds the ids in
     * order followed by IN_PROGRESS, so their count and order line up with the placeholders, with
     * the state bound last.
     */
    private Collection<DeleteSessionCustomerRequest> getBySessionIdsInProgressStateBatch(
            List<String> sessionIdBatch) {
        final IgniteCache<String, DeleteSessionCustomerRequest> requests = getCache();
        final String sessionIdPlaceholders = sessionIdBatch.stream()
                .map(id -> "?").collect(Collectors.joining(", "));
        final SqlFieldsQuery sql = new SqlFieldsQuery(
                "select _val from " + DELETE_SESSION_CUSTOMER_REQUEST_CACHE
                        + " where " + DCV_SESSION_ID_SQL_FIELD + " in ("
                        + sessionIdPlaceholders
                        + ") and " + STATE + " = ?");
        final List<Object> args = new ArrayList<>(sessionIdBatch);
        args.add(CustomerRequestState.IN_PROGRESS);
        sql.setArgs(args.toArray());

        // Each row holds the single _val column, the whole cached request, which is cast back.
        // try-with-resources closes the cursor, and getAll reads every matching row into memory.
        try (FieldsQueryCursor<List<?>> values = requests.query(sql)) {
            return values.getAll().stream()
                    .map(l -> (DeleteSessionCustomerRequest) l.get(0))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Returns the existing cache with this name or creates it from mCacheConfiguration, so every
     * method works on the same cache.
     */
    @Override
    @VisibleForTesting
    IgniteCache<String, DeleteSessionCustomerRequest> getCache() {
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }
}
