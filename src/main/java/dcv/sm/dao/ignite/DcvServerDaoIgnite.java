/*
 * Keeps DCV server records in a distributed Ignite cache named dcvServer and serves full listings,
 * paginated listings, lookups and deletes by agent, and counter and open-flag updates. The
 * constructor builds the cache configuration, wires optional persistence, then runs DDL that adds
 * an id column with an ascending index and a brokerReservedIsOpen column. Every later method
 * reaches the data through getCache. Writes use plain puts, entry processors that run on the key's
 * owning node, or SQL UPDATE and DELETE statements whose changed-row count is returned. Session
 * reservation is one conditional UPDATE, so the open-flag check, the limit check and the increment
 * are not split into a read and a later write.
 */
package dcv.sm.dao.ignite;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.NextTokenAttributesBuilder;
import dcv.sm.dao.PaginatedQueryRequest;
import dcv.sm.dao.PaginatedQueryResponse;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvServerBrokerReservedProperties;
import dcv.sm.js2p.Tag;
import dcv.sm.persistence.CacheStoreFactoryBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.cache.Cache;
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
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Ignite implementation of {@link DcvServerDao}
 */
@Slf4j
public class DcvServerDaoIgnite extends BaseDistributedDao<DcvServer>
        implements DcvServerDao {

    private static final String SERVERS_CACHE = "dcvServer";
    /**
     * Dotted names are the Java property paths registered on the QueryEntity; the SQL statements
     * below refer to the same nested values by the short column names declared after them.
     */
    public static final String AGENT_ID_FIELD = "brokerReservedProperties.agentId";
    public static final String CONSOLE_SESSION_COUNT_FIELD = "brokerReservedProperties.consoleSessionCount";
    public static final String VIRTUAL_SESSION_COUNT_FIELD = "brokerReservedProperties.virtualSessionCount";
    public static final String SESSION_COUNT_FIELD = "brokerReservedProperties.sessionCount";
    public static final String CONSOLE_SESSION_COUNT_SQL_FIELD = "consoleSessionCount";
    public static final String VIRTUAL_SESSION_COUNT_SQL_FIELD = "virtualSessionCount";
    public static final String SESSION_COUNT_SQL_FIELD = "sessionCount";
    public static final String AGENT_ID_SQL_FIELD = "agentId";
    /**
     * The id and brokerReservedIsOpen columns are not part of the QueryEntity; the constructor
     * adds them with ALTER TABLE.
     */
    private static final String ID_ASC_IDX = "ID_ASC_IDX";
    private static final String ID_FIELD = "id";
    private static final String IS_OPEN_FIELD = "brokerReservedIsOpen";

    private final Ignite mIgnite;
    private final CacheConfiguration<String, DcvServer> mCacheConfiguration;
    private final BrokerConfiguration mBrokerConfiguration;

    /**
     * Order matters here: mBrokerConfiguration must be set before buildCacheConfiguration reads
     * the backup count, and persistence must be configured before the DDL steps, because those
     * call getCache, which creates the cache from mCacheConfiguration if it does not exist yet.
     */
    @Inject
    public DcvServerDaoIgnite(Ignite ignite,
                              BrokerConfiguration brokerConfiguration,
                              CacheStoreFactoryBuilder<DcvServer> cacheStoreFactoryBuilder) {
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(cacheStoreFactoryBuilder != null, "cacheStoreFactoryBuilder is null.");
        mIgnite = ignite;
        mBrokerConfiguration = brokerConfiguration;
        mCacheConfiguration = buildCacheConfiguration();
        setupPersistenceIfEnabled(mCacheConfiguration, SERVERS_CACHE, brokerConfiguration, cacheStoreFactoryBuilder);
        updateServerCacheToAddIdFieldAndIndex();
        updateServerCacheToBrokerReservedIsOpenField();
    }

    /**
     * The IF NOT EXISTS clauses make the DDL harmless when another node or an earlier start
     * already ran it. The paginated SQL listing filters and orders on this id column, and
     * ID_ASC_IDX serves that ordering.
     */
    private void updateServerCacheToAddIdFieldAndIndex() {
        IgniteCache<String, DcvServer> servers = getCache();
        SqlFieldsQuery sql = new SqlFieldsQuery("ALTER TABLE " + SERVERS_CACHE + " ADD COLUMN IF NOT EXISTS " + ID_FIELD + " varchar");
        servers.query(sql);

        sql = new SqlFieldsQuery("CREATE INDEX IF NOT EXISTS " + ID_ASC_IDX + " ON " + SERVERS_CACHE + " (" + ID_FIELD + " ASC)");
        servers.query(sql);
    }

    /**
     * incrementSessionCount requires this column to be true, open sets it true and close sets it
     * false. Under SQL comparison rules a null value fails the = true test, so a row counts as
     * open only after it is set true.
     */
    private void updateServerCacheToBrokerReservedIsOpenField() {
        IgniteCache<String, DcvServer> servers = getCache();
        SqlFieldsQuery sql = new SqlFieldsQuery("ALTER TABLE " + SERVERS_CACHE + " ADD COLUMN IF NOT EXISTS " + IS_OPEN_FIELD + " boolean");
        servers.query(sql);
    }

    /**
     * ATOMIC mode avoids transactions; single-entry atomicity comes from invoke and from single
     * SQL statements. With PRIMARY_SYNC a write returns once the primary copy is updated, and
     * backups, whose number comes from the broker configuration, are updated asynchronously.
     */
    private CacheConfiguration<String, DcvServer> buildCacheConfiguration() {
        CacheConfiguration<String, DcvServer> cacheCfg = new CacheConfiguration<>();
        cacheCfg.setName(SERVERS_CACHE);
        cacheCfg.setAffinity(new RendezvousAffinityFunction());
        cacheCfg.setAtomicityMode(CacheAtomicityMode.ATOMIC);

        QueryEntity queryEntity = new QueryEntity();
        queryEntity.setTableName(SERVERS_CACHE);
        queryEntity.setKeyType(String.class.getName());
        queryEntity.setValueType(DcvServer.class.getName());
        // A LinkedHashMap keeps the column order in the order the fields are put.
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put(AGENT_ID_FIELD, String.class.getName());
        fields.put(SESSION_COUNT_FIELD, Long.class.getName());
        fields.put(CONSOLE_SESSION_COUNT_FIELD, Long.class.getName());
        fields.put(VIRTUAL_SESSION_COUNT_FIELD, Long.class.getName());
        queryEntity.setFields(fields);
        // The sorted index on agentId serves the agent-based SELECT and DELETE.
        Collection<QueryIndex> indexes = Collections.singletonList(new QueryIndex(AGENT_ID_FIELD, QueryIndexType.SORTED));
        queryEntity.setIndexes(indexes);
        cacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.PRIMARY_SYNC);
        cacheCfg.setBackups(mBrokerConfiguration.getBackupCount());
        cacheCfg.setQueryEntities(Collections.singletonList(queryEntity));
        return cacheCfg;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<DcvServer> getDcvServerList() {
        // An unfiltered ScanQuery visits every entry in the cluster, and getAll pulls them all
        // into memory at once.
        IgniteCache<String, DcvServer> dcvServers = getCache();
        ScanQuery<String, DcvServer> query = new ScanQuery<>();

        try (QueryCursor<Cache.Entry<String, DcvServer>> cursor = dcvServers.query(query)) {
                return cursor.getAll().stream().map(Cache.Entry::getValue).collect(Collectors.toList());
        }
    }

    /**
     * Pages over a caller-supplied id list instead of the cache: ids are sorted, those not greater
     * than lastId are dropped, and at most maxItems are fetched with getByKeys. Example: ids [c,
     * a, d, b], lastId a, maxItems 2 gives [b, c, d]; 3 > 2, so b and c are returned with a next
     * token of lastId c. When exactly maxItems ids remain, no token is returned. Duplicate ids
     * each use a slot in the sorted list but collapse in the ImmutableSet.
     */
    @Override
    public PaginatedQueryResponse<DcvServer> getDcvServerList(PaginatedQueryRequest paginatedQueryRequest,
                                                              List<String> dcvServerIdList) {
        Preconditions.checkArgument(paginatedQueryRequest != null, "paginatedQueryRequest is null.");
        Preconditions.checkArgument(dcvServerIdList != null, "dcvServerIdList is null.");

        Stream<String> serverIdsStream = dcvServerIdList.stream().sorted();
        if (paginatedQueryRequest.getLastId().isPresent()) {
            serverIdsStream = serverIdsStream.filter(id -> id.compareTo(paginatedQueryRequest.getLastId().get()) > 0);
        }

        List<String> serverIds = serverIdsStream.collect(Collectors.toList());
        int maxItems = paginatedQueryRequest.getMaxItems();
        if (serverIds.size() > maxItems) {
            String lastItem = serverIds.get(maxItems - 1);
            Map<String, String> nextTokenAttributes = new NextTokenAttributesBuilder().withLastId(lastItem).build();
            return new PaginatedQueryResponse<>(this.getByKeys(ImmutableSet.copyOf(serverIds.subList(0, maxItems))), nextTokenAttributes);
        }
        return new PaginatedQueryResponse<>(this.getByKeys(ImmutableSet.copyOf(serverIds)));
    }

    /**
     * Queries the whole cluster, not only this node's partitions.
     */
    @Override
    public PaginatedQueryResponse<DcvServer> getDcvServerList(PaginatedQueryRequest paginatedQueryRequest) {
        Preconditions.checkArgument(paginatedQueryRequest != null, "paginatedQueryRequest is null.");
        boolean onLocalNode = false;
        return getDcvServerList(paginatedQueryRequest, onLocalNode);
    }

    /**
     * The query limit and the cursor page size are both maxItems, so one page holds the whole
     * result. setLocal(true) would restrict the query to data held on this node.
     */
    private PaginatedQueryResponse<DcvServer> getDcvServerList(PaginatedQueryRequest paginatedQueryRequest, boolean onLocalNode) {
        String lastId = paginatedQueryRequest.getLastId().orElse("");
        IgniteCache<String, DcvServer> servers = getCache();
        SqlFieldsQuery sql = new SqlFieldsQuery("select _val from " + SERVERS_CACHE + " where id > ? order by id asc limit ?");
        sql.setArgs(lastId, paginatedQueryRequest.getMaxItems());
        sql.setPageSize(paginatedQueryRequest.getMaxItems());
        sql.setLocal(onLocalNode);

        try (FieldsQueryCursor<List<?>> values = servers.query(sql)) {
            return buildResponseFrom(values, paginatedQueryRequest.getMaxItems());
        }
    }

    /**
     * Copies at most maxItemsPerPage rows, each row's first column being the _val object. It
     * tracks the largest id seen, which becomes the lastId of the next token. A token is issued
     * whenever the page is full, even if nothing follows. Example: 5 servers with maxItems 5
     * return all five plus a token, and the following call returns an empty page without a token.
     */
    private PaginatedQueryResponse<DcvServer> buildResponseFrom(FieldsQueryCursor<List<?>> values, int maxItemsPerPage) {
        ArrayList<DcvServer> dcvServers = new ArrayList<>(maxItemsPerPage);
        int count = 0;
        DcvServer maxItem = null;
        for (List<?> row : values) {
            // The SQL limit already caps the rows; this guard keeps the list within the requested
            // size regardless.
            if (count >= maxItemsPerPage) {
                break;
            }
            count++;
            DcvServer dcvServer = (DcvServer) row.get(0);
            dcvServers.add(dcvServer);
            if (maxItem == null || dcvServer.getId().compareTo(maxItem.getId()) > 0) {
                maxItem = dcvServer;
            }
        }

        if (dcvServers.size() >= maxItemsPerPage) {
            Map<String, String> nextTokenAttributes = new NextTokenAttributesBuilder().withLastId(maxItem.getId()).build();
            return new PaginatedQueryResponse<>(dcvServers, nextTokenAttributes);
        }
        return new PaginatedQueryResponse<>(dcvServers);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateDcvServer(DcvServer dcvServer) {
        Preconditions.checkArgument(dcvServer != null, "dcvServer is null.");

        getCache().put(dcvServer.getId(), dcvServer);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeDcvServersByAgentId(String agentId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "agentId is blank.");

        IgniteCache<String, DcvServer> dcvServers = getCache();
        SqlFieldsQuery sql = new SqlFieldsQuery("DELETE from " + SERVERS_CACHE + " where " + AGENT_ID_SQL_FIELD + " = ?");
        sql.setArgs(agentId);

        // For DML the cursor holds the changed-row count; getAll reads it and the result is
        // discarded.
        try (FieldsQueryCursor<List<?>> values = dcvServers.query(sql)) {
            values.getAll();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<DcvServer> getDcvServersByAgentId(String agentId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "agentId is blank.");

        IgniteCache<String, DcvServer> dcvServers = getCache();
        SqlFieldsQuery sql = new SqlFieldsQuery("select _val from " + SERVERS_CACHE + " where " + AGENT_ID_SQL_FIELD + " = ?");
        sql.setArgs(agentId);

        try (FieldsQueryCursor<List<?>> values = dcvServers.query(sql)) {
            return values.getAll().stream()
                    .map(l -> l.get(0))
                    .map(DcvServer.class::cast)
                    .collect(Collectors.toList());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long updateDcvServerTagsAndLoggedUserCount(String dcvServerId, List<Tag> tags, Long loggedUserCount) {
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");
        Preconditions.checkArgument(tags != null, "tags is null.");
        Preconditions.checkArgument(loggedUserCount != null, "loggedUserCount is null.");
        Preconditions.checkArgument(loggedUserCount >= 0, "loggedUserCount is less than 0.");

        IgniteCache<String, DcvServer> dcvServers = getCache();

        return (Long) dcvServers.invoke(dcvServerId, (CacheEntryProcessor & Serializable) (entry, arguments) -> {
            if (!entry.exists()) {
                return 0L;
            }
            DcvServer dcvServer = (DcvServer) entry.getValue();
            List<Tag> newTags = (List<Tag>) arguments[0];
            Long newLoggedUserCount = (Long) arguments[1];

            dcvServer.setTags(newTags);
            dcvServer.setBrokerReservedLoggedUserCount(newLoggedUserCount);
            entry.setValue(dcvServer);
            return 1L;
        }, tags, loggedUserCount);
    }

    /**
     * Applies signed deltas to the console and virtual counts inside an entry processor, creating
     * missing properties and treating null counts as 0. Each count is clamped at 0 and
     * sessionCount is recomputed as their sum. Example: console 2 with delta -3 becomes 0, and
     * virtual 1 with delta +2 becomes 3, so sessionCount is 3. The timestamp comes from the clock
     * of the node that runs the processor. The method returns 0 when the key is absent and 1
     * otherwise.
     */
    @Override
    public long updateDcvServerStatistics(String dcvServerId, long consoleSessionDelta, long virtualSessionDelta) {
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");
        IgniteCache<String, DcvServer> dcvServers = getCache();
        return (Long) dcvServers.invoke(dcvServerId, (CacheEntryProcessor & Serializable) (entry, arguments) -> {
            if (!entry.exists()) {
                return 0L;
            }
            DcvServer dcvServer = (DcvServer) entry.getValue();
            DcvServerBrokerReservedProperties props = dcvServer.getBrokerReservedProperties();
            if (props == null) {
                props = new DcvServerBrokerReservedProperties();
                dcvServer.setBrokerReservedProperties(props);
            }

            long consoleDelta = (long) arguments[0];
            long virtualDelta = (long) arguments[1];
            long consoleCount = (props.getConsoleSessionCount() == null) ? 0 : props.getConsoleSessionCount();
            long virtualCount = (props.getVirtualSessionCount() == null) ? 0 : props.getVirtualSessionCount();
            props.setConsoleSessionCount(Math.max(0, consoleCount + consoleDelta));
            props.setVirtualSessionCount(Math.max(0, virtualCount + virtualDelta));
            props.setSessionCount(props.getVirtualSessionCount() + props.getConsoleSessionCount());
            props.setLastUpdatedTime(System.currentTimeMillis());

            entry.setValue(dcvServer);
            return 1L;
        }, consoleSessionDelta, virtualSessionDelta);
    }

    /**
     * {@inheritDoc}
     * Launches a query equivalent to this sql: update dcvServer set sessionCount = sessionCount + 1, consoleSessionCount = consoleSessionCount + 1 where _key = ? and sessionCount < 1 and brokerReservedIsOpen = true
     */
    @Override
    public long incrementConsoleSessionCount(String dcvServerId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");
        int maxSessionCount = 1;
        return incrementSessionCount(dcvServerId, false, maxSessionCount);
    }

    /**
     * {@inheritDoc}
     * Launches a query equivalent to this sql: update dcvServer set sessionCount = sessionCount + 1, virtualSessionCount = virtualSessionCount + 1 where _key = ? and sessionCount < expectedMaxSessionCount and brokerReservedIsOpen = true and consoleSessionCount = 0
     */
    @Override
    public long incrementVirtualSessionCount(String dcvServerId, int expectedMaxSessionCount) {
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");
        Preconditions.checkArgument(expectedMaxSessionCount >= 0, "expectedMaxSessionCount is not positive or not zero.");

        // A limit of 0 returns 0, the same result as a failed reservation, without running any
        // query.
        if (expectedMaxSessionCount == 0) { //disable sessions in server
            return 0;
        }

        return incrementSessionCount(dcvServerId, true, expectedMaxSessionCount);
    }

    /**
     * Builds one UPDATE that increments sessionCount and either the virtual or the console count.
     * It applies only when the key matches, sessionCount is below the limit and the server is
     * open. Virtual reservations also require consoleSessionCount = 0. Each row that matches is
     * incremented once. Example: a virtual request with limit 3 on an open server with
     * sessionCount 2 and no console session raises sessionCount to 3, and the next request no
     * longer matches.
     */
    private long incrementSessionCount(String dcvServerId, boolean isVirtual, int expectedMaxSessionCount) {
        String sessionUpdateString;
        String whereCondition = "";
        if (isVirtual) {
            sessionUpdateString = VIRTUAL_SESSION_COUNT_SQL_FIELD + " = " + VIRTUAL_SESSION_COUNT_SQL_FIELD + " + 1 ";
            whereCondition = " and " + CONSOLE_SESSION_COUNT_SQL_FIELD + " = 0";
        } else {
            sessionUpdateString = CONSOLE_SESSION_COUNT_SQL_FIELD + " = " + CONSOLE_SESSION_COUNT_SQL_FIELD + " + 1 ";
        }

        IgniteCache<String, DcvServer> dcvServers = getCache();
        // The fragments depend on their spacing: sessionUpdateString ends with a space so that
        // "where" is not joined to the preceding value.
        SqlFieldsQuery sql = new SqlFieldsQuery(
                "update " + SERVERS_CACHE + " set " +
                        SESSION_COUNT_SQL_FIELD + " = " + SESSION_COUNT_SQL_FIELD + " + 1," +
                        sessionUpdateString +
                        "where _key = ? and " +
                        SESSION_COUNT_SQL_FIELD + " < ? and " +
                        IS_OPEN_FIELD + " = true" +
                        whereCondition
        );

        // The key and limit are bound as parameters; only the constant column names are
        // concatenated into the statement.
        sql.setArgs(dcvServerId, expectedMaxSessionCount);
        try (FieldsQueryCursor<List<?>> values = dcvServers.query(sql)) {
            // The cursor of an Ignite DML statement reports the number of rows changed, so a
            // caller can read 0 as no slot granted.
            long updatedCount = getUpdatedCount(values);
            log.debug("Updated virtual session count for {} server/s.", updatedCount);
            return updatedCount;
        }
    }

    /**
     * Sets the open flag whatever the session counts are; the result is 0 when no row has this
     * key.
     */
    @Override
    public long open(String dcvServerId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");
        IgniteCache<String, DcvServer> dcvServers = getCache();
        SqlFieldsQuery sql = new SqlFieldsQuery("UPDATE " + SERVERS_CACHE + " set " + IS_OPEN_FIELD + " = true where _key = ?");
        sql.setArgs(dcvServerId);
        try (FieldsQueryCursor<List<?>> values = dcvServers.query(sql)) {
            long updatedCount = getUpdatedCount(values);
            log.debug("Updated {} server/s for open", updatedCount);
            return updatedCount;
        }
    }

    /**
     * Without force, the server is closed only when sessionCount, consoleSessionCount and
     * virtualSessionCount are all 0. A null count fails the = 0 comparison, so such a row stays
     * open. With force, only the key is checked.
     */
    @Override
    public long close(String dcvServerId, boolean force) {
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");
        String sql = "UPDATE " + SERVERS_CACHE + " set " + IS_OPEN_FIELD + " = false where _key = ?";
        if (!force) {
            sql += " and " + SESSION_COUNT_SQL_FIELD + " = 0 and " + CONSOLE_SESSION_COUNT_SQL_FIELD + " = 0 and " + VIRTUAL_SESSION_COUNT_SQL_FIELD + " = 0";
        }

        IgniteCache<String, DcvServer> dcvServers = getCache();
        SqlFieldsQuery query = new SqlFieldsQuery(sql);
        query.setArgs(dcvServerId);

        try (FieldsQueryCursor<List<?>> values = dcvServers.query(query)) {
            long updatedCount = getUpdatedCount(values);
            log.debug("Updated {} server/s for close", updatedCount);
            return updatedCount;
        }
    }

    /**
     * Returns {@link DcvServer} cache to be used
     */
    @Override
    @VisibleForTesting
    IgniteCache<String, DcvServer> getCache() {
        // Called by every operation: getOrCreateCache creates the cache from mCacheConfiguration
        // on first use and otherwise returns the existing one. The package-private, test-visible
        // signature lets tests override it.
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }
}
