/*
 * Keeps create-session customer requests in a distributed Ignite cache keyed by agent request id,
 * and each entry expires a configured time after it is created. The constructor builds the cache
 * configuration once and passes it to setupPersistenceIfEnabled. Every operation then goes through
 * getCache, which gets or creates the cache from that same configuration. Whole requests are
 * written through the key-value API. The agent error is changed by an SQL UPDATE over the two
 * fields that the query entity exposes.
 */
package dcv.sm.dao.ignite;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.CreateSessionCustomerRequestDao;
import dcv.sm.model.createSessions.CreateSessionCustomerRequest;
import dcv.sm.persistence.CacheStoreFactoryBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.cache.QueryEntity;
import org.apache.ignite.cache.affinity.rendezvous.RendezvousAffinityFunction;
import org.apache.ignite.cache.query.FieldsQueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.configuration.CacheConfiguration;

@Slf4j
public class CreateSessionCustomerRequestDaoIgnite extends BaseDistributedDao<CreateSessionCustomerRequest> implements CreateSessionCustomerRequestDao {

  /**
   * Serves as both the cache name and the SQL table name, so the UPDATE in
   * updateCreateSessionAgentError targets this cache.
   */
  private static final String CREATE_SESSION_CUSTOMER_REQUEST_CACHE = "createSessionCustomerRequest";
  /**
   * These two field names must match the query entity fields and the SQL text, or the UPDATE will
   * not resolve its columns.
   */
  private static final String AGENT_REQUEST_ID = "mAgentRequestId";
  private static final String CREATE_SESSION_AGENT_ERROR = "mCreateSessionAgentError";
  private final Ignite mIgnite;
  private final CacheConfiguration<String, CreateSessionCustomerRequest> mCacheConfiguration;

  private final BrokerConfiguration mBrokerConfiguration;

  @Inject
  public CreateSessionCustomerRequestDaoIgnite(
      Ignite ignite,
      BrokerConfiguration brokerConfiguration,
      CacheStoreFactoryBuilder<CreateSessionCustomerRequest> cacheStoreFactoryBuilder) {

    Preconditions.checkArgument(ignite != null, "ignite is null.");
    Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
    Preconditions.checkArgument(cacheStoreFactoryBuilder != null, "cacheStoreFactoryBuilder is null.");

    mIgnite = ignite;
    mBrokerConfiguration = brokerConfiguration;
    // Must run after mBrokerConfiguration is assigned, because buildCacheConfiguration reads
    // backup count and expiry duration from it.
    mCacheConfiguration = buildCacheConfiguration();

    // Runs before any cache is created, so whatever it adds to mCacheConfiguration is in place
    // when getCache first creates the cache.
    setupPersistenceIfEnabled(
        mCacheConfiguration,
        CREATE_SESSION_CUSTOMER_REQUEST_CACHE,
        brokerConfiguration,
        cacheStoreFactoryBuilder);
  }

  private CacheConfiguration<String, CreateSessionCustomerRequest> buildCacheConfiguration() {

    CacheConfiguration<String, CreateSessionCustomerRequest> cacheCfg = new CacheConfiguration<>();
    cacheCfg.setName(CREATE_SESSION_CUSTOMER_REQUEST_CACHE);
    cacheCfg.setAffinity(new RendezvousAffinityFunction());

    // The writer waits only for the primary node, and backups are updated asynchronously.
    cacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.PRIMARY_SYNC);

    cacheCfg.setBackups(mBrokerConfiguration.getBackupCount());

    // Expired entries are removed in the background instead of lingering until they are next
    // accessed.
    cacheCfg.setEagerTtl(true);

    // The expiry counts from creation, so later puts to the same key do not extend it; a 30-minute
    // setting becomes 1,800,000 ms here.
    cacheCfg.setExpiryPolicyFactory(
        CreatedExpiryPolicy.factoryOf(
            new Duration(TimeUnit.MILLISECONDS, mBrokerConfiguration.getRequestCacheDuration().toMillis())));

    // Only the agent request id and the agent error are visible to SQL; other fields of the
    // request cannot be queried.
    QueryEntity queryEntity = new QueryEntity();
    queryEntity.setTableName(CREATE_SESSION_CUSTOMER_REQUEST_CACHE);
    queryEntity.setKeyType(String.class.getName());
    queryEntity.setValueType(CreateSessionCustomerRequest.class.getName());
    LinkedHashMap<String, String> fields = new LinkedHashMap<>();
    fields.put(AGENT_REQUEST_ID, String.class.getName());
    fields.put(CREATE_SESSION_AGENT_ERROR, String.class.getName());
    queryEntity.setFields(fields);

    cacheCfg.setQueryEntities(Collections.singletonList(queryEntity));
    return cacheCfg;
  }

  @Override
  public void update(final CreateSessionCustomerRequest createSessionCustomerRequest) {
    Preconditions.checkArgument(createSessionCustomerRequest != null, "createSessionCustomerRequest is null.");
    Preconditions.checkArgument(StringUtils.isNotBlank(createSessionCustomerRequest.getAgentRequestId()), "agentRequestId is blank.");

    Cache<String, CreateSessionCustomerRequest> customerRequestCache = getCache();
    // Overwrites any existing entry under the same agent request id.
    customerRequestCache.put(createSessionCustomerRequest.getAgentRequestId(), createSessionCustomerRequest);
  }

  @Override
  public boolean addIfAbsent(final CreateSessionCustomerRequest createSessionCustomerRequest) {
    Preconditions.checkArgument(createSessionCustomerRequest != null, "createSessionCustomerRequest is null.");
    Preconditions.checkArgument(StringUtils.isNotBlank(createSessionCustomerRequest.getAgentRequestId()), "agentRequestId is blank.");

    Cache<String, CreateSessionCustomerRequest> customerRequestCache = getCache();
    // Returns false and keeps the stored entry when the id is already present, so a duplicate
    // create does not replace it.
    return customerRequestCache.putIfAbsent(createSessionCustomerRequest.getAgentRequestId(), createSessionCustomerRequest);
  }

  @Override
  public long updateCreateSessionAgentError(final String agentRequestId, final String createSessionAgentError) {
    Preconditions.checkArgument(StringUtils.isNotBlank(agentRequestId), "agentRequestId is blank.");
    Preconditions.checkArgument(StringUtils.isNotBlank(createSessionAgentError), "createSessionAgentError is blank.");

    IgniteCache<String, CreateSessionCustomerRequest> customerRequests = getCache();

    // The values are bound as parameters; setArgs must list the error first and the id second to
    // match the placeholder order.
    String sqlQuery = "update " + CREATE_SESSION_CUSTOMER_REQUEST_CACHE +
        " set " + CREATE_SESSION_AGENT_ERROR + " = ?" +
        " where " + AGENT_REQUEST_ID + " = ?";

    SqlFieldsQuery sql = new SqlFieldsQuery(sqlQuery);
    sql.setArgs(createSessionAgentError, agentRequestId);

    // The try block closes the cursor; the count is 0 when no entry has that id, including one
    // that has already expired.
    try (FieldsQueryCursor<List<?>> values = customerRequests.query(sql)) {
      long updatedCount = getUpdatedCount(values);
      log.debug("Updated create session agent error for {} request/s.", updatedCount);
      return updatedCount;
    }
  }

  @Override
  public long count() {
    // Counts only primary copies, so with one backup ten entries count as 10 rather than 20.
    return getCache().sizeLong(CachePeekMode.PRIMARY);
  }

  @Override
  @VisibleForTesting
  IgniteCache<String, CreateSessionCustomerRequest> getCache() {
    // Returns the existing cache by name, creating it from mCacheConfiguration only on the first
    // call cluster-wide.
    return mIgnite.getOrCreateCache(mCacheConfiguration);
  }
}
