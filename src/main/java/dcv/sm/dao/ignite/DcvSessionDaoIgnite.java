package dcv.sm.dao.ignite;

import static com.google.common.base.Preconditions.checkArgument;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.dao.NextTokenAttributesBuilder;
import dcv.sm.dao.PaginatedQueryRequest;
import dcv.sm.dao.PaginatedQueryResponse;
import dcv.sm.js2p.DcvSession;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.cache.Cache;
import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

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
 * Ignite implementation of the {@linkplain dcv.sm.dao.DcvSessionDao}. The underlying datastore is a distributed cache
 * backed up within the session manager's cluster nodes.
 */
@Slf4j
public class DcvSessionDaoIgnite extends BaseDaoIgnite<DcvSession> implements DcvSessionDao {

    private static final String SESSIONS_CACHE = "dcvSessions";

    // ascending order index on owner and NR ID
    private static final String OWNER_ASC_ID_ASC_IDX = "OWNER_ASC_ID_ASC_IDX";

    // ascending order index on NR ID
    private static final String ID_ASC_IDX = "ID_ASC_IDX";

    private static final String ID_FIELD = "id"; // ID field in the cache object
    private static final String OWNER_FIELD = "owner"; // owner field in the cache object

    // DCV server ID field in cache object for the full property name
    private static final String SERVER_ID_FIELD = "brokerReservedProperties.dcvServerId";

    // DCV server ID field in the cache object for the leaf property name
    private static final String SERVER_ID_SQL_FIELD = "dcvServerId";

    // DCV session delete timestamp property path in the cache object
    private static final String DELETED_TIME_FIELD = "brokerReservedProperties.deletedTime";

    // DCV session delete timestamp leaf property name
    private static final String DELETED_TIME_SQL_FIELD = "deletedTime";

    private static final String SESSION_STATE_SQL_FIELD = "state";

    private final Ignite mIgnite;
    private final CacheConfiguration<String, DcvSession> mCacheConfiguration;
    private final BrokerConfiguration mBrokerConfiguration;

    @Inject
    public DcvSessionDaoIgnite(final Ignite ignite, final BrokerConfiguration brokerConfiguration) {
        checkArgument(ignite != null, "ignite is null.");
        checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");

        mIgnite = ignite;
        mBrokerConfiguration = brokerConfiguration;
        mCacheConfiguration = buildCacheConfiguration();
    }

    /**
     * Set up the Cache configuration for the {@linkplain dcv.sm.js2p.DcvSession DcvSessions} including the datastore
     * characteristics of data-replication, affinity and query definitions.
     */
    private CacheConfiguration<String, DcvSession> buildCacheConfiguration() {

        final CacheConfiguration<String, DcvSession> cacheCfg = new CacheConfiguration<>();
        cacheCfg.setName(SESSIONS_CACHE);
        cacheCfg.setAffinity(new RendezvousAffinityFunction());

        // setup indexes on NR ID, and keep value data
        final QueryEntity queryEntity = new QueryEntity();
        queryEntity.setTableName(SESSIONS_CACHE);
        queryEntity.setKeyType(String.class.getName());
        queryEntity.setValueType(DcvSession.class.getName());
        final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put(ID_FIELD, String.class.getName());
        fields.put(SERVER_ID_FIELD, String.class.getName());
        fields.put(SESSION_STATE_SQL_FIELD, DcvSession.State.class.getName());
        fields.put(OWNER_FIELD, String.class.getName());
        fields.put(DELETED_TIME_FIELD, Long.class.getName());
        queryEntity.setFields(fields);

        final QueryIndex ownerAscIdAscIdx = new QueryIndex(ImmutableList.of(OWNER_FIELD, ID_FIELD), QueryIndexType.SORTED);
        ownerAscIdAscIdx.setName(OWNER_ASC_ID_ASC_IDX);
        final QueryIndex idAscIdx = new QueryIndex(ID_FIELD, QueryIndexType.SORTED);
        idAscIdx.setName(ID_ASC_IDX);
        final Collection<QueryIndex> indexes = Arrays.asList(idAscIdx, new QueryIndex(SERVER_ID_FIELD, QueryIndexType.SORTED), ownerAscIdAscIdx);
        queryEntity.setIndexes(indexes);

        cacheCfg.setQueryEntities(Collections.singletonList(queryEntity));

        cacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.PRIMARY_SYNC);
        cacheCfg.setBackups(mBrokerConfiguration.getBackupCount());

        return cacheCfg;
    }

    /**
     * {@inheritDoc}
     *
     * Paginates on a list of session IDs.
     *
     * Note that we may fetch any number of {@link DcvSession dcv_sessions} on each query and so it is possible that the
     * actual number of {@link DcvSession dcv_sessions} returned is less than {@link
     * PaginatedQueryRequest#getMaxItems()}.
     */
    @Override
    public PaginatedQueryResponse<DcvSession> getSessionList(final PaginatedQueryRequest paginatedQueryRequest, final List<String> sessionIdList) {
        checkArgument(paginatedQueryRequest != null, "paginatedQueryRequest is null.");
        checkArgument(sessionIdList != null, "sessionIdList is null.");

        Stream<String> sessionIdsStream = sessionIdList.stream().sorted();
        if (paginatedQueryRequest.getLastId().isPresent()) {
            sessionIdsStream = sessionIdsStream.filter(id -> id.compareTo(paginatedQueryRequest.getLastId().get()) > 0);
        }
        final List<String> sessionIds = sessionIdsStream.collect(Collectors.toList());
        final int maxItems = paginatedQueryRequest.getMaxItems();
        if (sessionIds.size() > maxItems) {
            final String lastItem = sessionIds.get(maxItems - 1);
            final Map<String, String> nextTokenAttributes = new NextTokenAttributesBuilder().withLastId(lastItem).build();
            return new PaginatedQueryResponse<>(getByKeys(ImmutableSet.copyOf(sessionIds.subList(0, maxItems))), nextTokenAttributes);
        }

        return new PaginatedQueryResponse<>(getByKeys(ImmutableSet.copyOf(sessionIds)));
    }

    /**
     * {@inheritDoc}
     *
     * Paginates on all DcvSessions.
     *
     * Note that we may fetch any number of  {@link DcvSession dcv_sessions} on each query and so it is possible that the
     * actual number of {@link DcvSession dcv_sessions} returned is less than {@link PaginatedQueryRequest#getMaxItems()}.
     */
    @Override
    public PaginatedQueryResponse<DcvSession> getSessionList(final PaginatedQueryRequest paginatedQueryRequest) {
        checkArgument(paginatedQueryRequest != null, "paginatedQueryRequest is null.");

        // query all sessions
        final boolean onLocalNode = false;
        return getSessionList(paginatedQueryRequest, onLocalNode);
    }

    /**
     * Private worker for the {@link #getSessionList(PaginatedQueryRequest)} and {@link
     * #getSessionListOnLocalNode(PaginatedQueryRequest)} methods.
     */
    private PaginatedQueryResponse<DcvSession> getSessionList(final PaginatedQueryRequest paginatedQueryRequest,
                                                              final boolean onLocalNode) {
        // cache's paginated query starts with the next object larger than the last ID
        final String lastId = paginatedQueryRequest.getLastId().orElse("");

        final IgniteCache<String, DcvSession> sessions = getCache();

        final SqlFieldsQuery sql = new SqlFieldsQuery("select _val from " + SESSIONS_CACHE + " where id > ? order by id asc limit ?");
        sql.setArgs(lastId, paginatedQueryRequest.getMaxItems()); // order by NR ID, limit page size.
        // Ignite optimizes query performance by bucketing rows in buckets of sql.pageSize. We set it so that it returns a
        // bucket with exactly what we need.
        sql.setPageSize(paginatedQueryRequest.getMaxItems());
        sql.setLocal(onLocalNode);

        // query sessions, either cluster-wide or on the local node only
        try (final FieldsQueryCursor<List<?>> values = sessions.query(sql)) {
            return buildResponseFrom(values, paginatedQueryRequest.getMaxItems());
        }
    }

    /**
     * {@inheritDoc}
     *
     * Paginates on the owner property of the the DcvSessions.
     */
    @Override
    public PaginatedQueryResponse<DcvSession> getSessionListByOwner(final String owner, final PaginatedQueryRequest paginatedQueryRequest) {
        checkArgument(isNotBlank(owner), "owner is blank,");
        checkArgument(paginatedQueryRequest != null, "paginatedQueryRequest is null.");

        // cache's paginated query starts with the next object larger than the last ID
        final String lastId = paginatedQueryRequest.getLastId().orElse("");

        final IgniteCache<String, DcvSession> sessions = getCache();

        final String sqlQueryString = "select _val from " + SESSIONS_CACHE + " where owner = ? AND id > ? order by id asc limit ?";
        final SqlFieldsQuery sql = new SqlFieldsQuery(sqlQueryString);
        sql.setArgs(owner, lastId, paginatedQueryRequest.getMaxItems()); // filter by owner, order by NR ID, limit page size.
        // Ignite optimizes query performance by bucketing rows in buckets of sql.pageSize. We set it so that it returns a
        // bucket with exactly what we need.
        sql.setPageSize(paginatedQueryRequest.getMaxItems());

        // query sessions of the owner
        try (final FieldsQueryCursor<List<?>> values = sessions.query(sql)) {
            return buildResponseFrom(values, paginatedQueryRequest.getMaxItems());
        }
    }

    /**
     * {@inheritDoc}
     *
     * Paginates on the local node on all DcvSessions.
     *
     * Note that we may fetch any number of {@link DcvSession dcv_sessions} on each query and so it is possible that the
     * actual number of {@link DcvSession dcv_sessions} returned is less than {@link PaginatedQueryRequest#getMaxItems()}.
     */
    @Override
    public PaginatedQueryResponse<DcvSession> getSessionListOnLocalNode(final PaginatedQueryRequest paginatedQueryRequest) {

        checkArgument(paginatedQueryRequest != null, "paginatedQueryRequest is null.");

        // query sessions on the local node
        final boolean onLocalNode = true;
        return getSessionList(paginatedQueryRequest, onLocalNode);
    }

    /**
     * Creates a {@linkplain PaginatedQueryResponse} from a query result set.
     */
    private PaginatedQueryResponse<DcvSession> buildResponseFrom(final FieldsQueryCursor<List<?>> values,
                                                                 final int maxItemsPerPage) {

        // process the returned rows into DcvSession objects
        final ArrayList<DcvSession> dcvSessions = new ArrayList<>(maxItemsPerPage);
        int count = 0;
        DcvSession maxItem = null;
        for (final List<?> row : values) {
            if (count >= maxItemsPerPage) {
                break;
            }

            count++;

            final DcvSession dcvSession = (DcvSession) row.get(0);
            dcvSessions.add(dcvSession);

            if (maxItem == null || dcvSession.getId().compareTo(maxItem.getId()) > 0) {
                maxItem = dcvSession;
            }
        }

        // a full page means there may be more items, so a next token is returned
        if (dcvSessions.size() >= maxItemsPerPage) {
            final Map<String, String> nextTokenAttributes = new NextTokenAttributesBuilder().withLastId(maxItem.getId()).build();
            return new PaginatedQueryResponse<>(dcvSessions, nextTokenAttributes);
        }

        return new PaginatedQueryResponse<>(dcvSessions);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean addSessionIfAbsent(final DcvSession dcvSession) {
        checkArgument(dcvSession != null, "dcvSession is null.");

        final Cache<String, DcvSession> sessions = getCache();
        return sessions.putIfAbsent(dcvSession.getId(), dcvSession);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateSession(final DcvSession dcvSession) {
        checkArgument(dcvSession != null, "dcvSession is null.");

        final Cache<String, DcvSession> sessions = getCache();
        sessions.put(dcvSession.getId(), dcvSession);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void updateSessions(final Collection<DcvSession> dcvSessions) {
        checkArgument(dcvSessions != null, "dcvSessions is null.");

        // prepare the input DCV sessions as a collection
        final Map<String, DcvSession> dcvSessionMap = new HashMap<>();
        for (final DcvSession dcvSession : dcvSessions) {
            dcvSessionMap.put(dcvSession.getId(), dcvSession);
        }

        final Cache<String, DcvSession> sessions = getCache();
        sessions.putAll(dcvSessionMap);
    }

    @Override public long updateSessionState(final String sessionId, final DcvSession.State state) {
        checkArgument(isNotBlank(sessionId), "sessionId is blank");
        checkArgument(state != null, "state is not null");

        final IgniteCache<String, DcvSession> dcvSessions = getCache();

        String sqlQuery = "update " + SESSIONS_CACHE + " set state = ? ";
        if (state == DcvSession.State.DELETED) {
            sqlQuery += ", " +  DELETED_TIME_SQL_FIELD + " = ? ";
        }
        sqlQuery += "where _key = ?";
        final SqlFieldsQuery sql = new SqlFieldsQuery(sqlQuery);

        if (state == DcvSession.State.DELETED) {
            sql.setArgs(state, Instant.now().toEpochMilli(), sessionId);
        } else {
            sql.setArgs(state, sessionId);
        }

        try (final FieldsQueryCursor<List<?>> values = dcvSessions.query(sql)) {
            final long updatedCount = getUpdatedCount(values);
            log.debug("Updated session state for {} session/s.", updatedCount);
            return updatedCount;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getSessionIdListByDcvServerId(final String dcvServerId) {
        checkArgument(isNotBlank(dcvServerId), "dcvServerId is blank.");

        final IgniteCache<String, DcvSession> dcvSessions = getCache();
        final SqlFieldsQuery query = new SqlFieldsQuery("select _key from " + SESSIONS_CACHE + " where " + SERVER_ID_SQL_FIELD + " = ?");
        query.setArgs(dcvServerId);

        try (final FieldsQueryCursor<List<?>> values = dcvSessions.query(query)) {
            return values.getAll().stream().map(l -> l.get(0)).map(e -> (String) e).collect(Collectors.toSet());
        }
    }

    @Override
    public Collection<DcvSession> getSessionListByDcvServerId(final String dcvServerId) {
        checkArgument(isNotBlank(dcvServerId), "dcvServerId is blank.");

        final IgniteCache<String, DcvSession> dcvSessions = getCache();
        final SqlFieldsQuery query = new SqlFieldsQuery("select _val from " + SESSIONS_CACHE + " where " + SERVER_ID_SQL_FIELD + " = ?");
        query.setArgs(dcvServerId);

        try (final FieldsQueryCursor<List<?>> values = dcvSessions.query(query)) {
            return values.getAll().stream().map(l -> l.get(0)).map(e -> (DcvSession) e).collect(toList());
        }
    }

    // Exposed for unit testing
    @VisibleForTesting
    @Override
    IgniteCache<String, DcvSession> getCache() {
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }
}
