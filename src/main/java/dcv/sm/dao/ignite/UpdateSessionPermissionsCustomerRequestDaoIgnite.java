/*
 * Holds customer requests for session permission updates in an Ignite cache keyed by agent request
 * id, with entries that expire a fixed time after they are created. Unlike the other caches, it
 * builds its own partitioned-style configuration from the broker settings: rendezvous affinity, a
 * backup count, primary-only write sync and a creation-based expiry. The constructor must store
 * the broker configuration before building the cache configuration, because the builder reads it.
 * Writes go through update, which always replaces, or addIfAbsent, which never overwrites an
 * existing entry.
 */
package dcv.sm.dao.ignite;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.UpdateSessionPermissionsCustomerRequestDao;
import dcv.sm.model.updatesessionpermissions.UpdateSessionPermissionsCustomerRequest;
import dcv.sm.persistence.CacheStoreFactoryBuilder;

import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheWriteSynchronizationMode;
import org.apache.ignite.cache.affinity.rendezvous.RendezvousAffinityFunction;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * This class is the customer request cache implementation for an Apache Ignite backed persistence.
 *
 */
public class UpdateSessionPermissionsCustomerRequestDaoIgnite extends BaseDistributedDao<UpdateSessionPermissionsCustomerRequest>
        implements UpdateSessionPermissionsCustomerRequestDao {

    private static final String UPDATE_SESSION_PERMISSIONS_CUSTOMER_REQUEST_CACHE = "UpdateSessionPermissionsSessionCustomerRequest";
    private final Ignite mIgnite;
    private final CacheConfiguration<String, UpdateSessionPermissionsCustomerRequest> mCacheConfiguration;
    /**
     * Kept as a field only so that buildCacheConfiguration can read the backup count and request
     * lifetime.
     */
    private final BrokerConfiguration mBrokerConfiguration;


    /**
     * Creates a new instance of this DAO with the specified {@link Ignite} instance.
     *
     * @param ignite                     the {@link Ignite} instance to use.
     * @param brokerConfiguration        the broker configuration.
     * @param cacheStoreFactoryBuilder   the cache store factory builder.
     */
    @Inject
    public UpdateSessionPermissionsCustomerRequestDaoIgnite(final Ignite ignite,
                                                            final BrokerConfiguration brokerConfiguration,
                                                            final CacheStoreFactoryBuilder<UpdateSessionPermissionsCustomerRequest> cacheStoreFactoryBuilder) {
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(cacheStoreFactoryBuilder != null, "cacheStoreFactoryBuilder is null.");

        mIgnite = ignite;
        // Must be assigned before the next line, because buildCacheConfiguration reads this field
        // and would fail on null.
        mBrokerConfiguration = brokerConfiguration;
        mCacheConfiguration = buildCacheConfiguration();
        // Persistence is applied after expiry and affinity are configured, on the same
        // configuration object.
        setupPersistenceIfEnabled(mCacheConfiguration, UPDATE_SESSION_PERMISSIONS_CUSTOMER_REQUEST_CACHE, brokerConfiguration,
                                  cacheStoreFactoryBuilder);
    }

    private CacheConfiguration<String, UpdateSessionPermissionsCustomerRequest> buildCacheConfiguration() {
        final CacheConfiguration<String, UpdateSessionPermissionsCustomerRequest> cacheCfg = new CacheConfiguration<>();
        cacheCfg.setName(UPDATE_SESSION_PERMISSIONS_CUSTOMER_REQUEST_CACHE);
        // Rendezvous affinity maps each key to its primary and backup nodes.
        cacheCfg.setAffinity(new RendezvousAffinityFunction());
        // A write returns once the primary node has applied it, without waiting for the backup
        // nodes to update.
        cacheCfg.setWriteSynchronizationMode(CacheWriteSynchronizationMode.PRIMARY_SYNC);
        // Number of extra copies kept for each entry; with 0, an entry exists only on its primary
        // node.
        cacheCfg.setBackups(mBrokerConfiguration.getBackupCount());
        // Make sure to get eager expiration
        cacheCfg.setEagerTtl(true);
        // The lifetime is counted from creation; for example, a configured duration of 5 minutes
        // becomes 300000 ms. A CreatedExpiryPolicy does not reset the timer on update or read, so
        // later updates do not extend the entry's life.
        cacheCfg.setExpiryPolicyFactory(CreatedExpiryPolicy.factoryOf(new Duration(TimeUnit.MILLISECONDS,
                                                                                    mBrokerConfiguration.getRequestCacheDuration().toMillis())));
        return cacheCfg;
    }

    @Override
    public void update(final UpdateSessionPermissionsCustomerRequest updateSessionPermissionsCustomerRequest) {
        Preconditions.checkArgument(updateSessionPermissionsCustomerRequest != null, "updateSessionPermissionsCustomerRequest is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(updateSessionPermissionsCustomerRequest.getAgentRequestId()),
                                    "updateSessionPermissionsCustomerRequest.getAgentRequestId() is blank.");

        final Cache<String, UpdateSessionPermissionsCustomerRequest> customerRequestCache = getCache();
        // Inserts or replaces the entry; replacing an entry keeps its original expiry time.
        customerRequestCache.put(updateSessionPermissionsCustomerRequest.getAgentRequestId(), updateSessionPermissionsCustomerRequest);
    }

    @Override
    public boolean addIfAbsent(final UpdateSessionPermissionsCustomerRequest updateSessionPermissionsCustomerRequest) {
        Preconditions.checkArgument(updateSessionPermissionsCustomerRequest != null, "updateSessionPermissionsCustomerRequest is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(updateSessionPermissionsCustomerRequest.getAgentRequestId()),
                                    "updateSessionPermissionsCustomerRequest.getAgentRequestId() is blank.");

        final Cache<String, UpdateSessionPermissionsCustomerRequest> customerRequestCache = getCache();
        // Returns false if an unexpired entry already uses this agent request id, so only the
        // first caller to add a given request succeeds.
        return customerRequestCache.putIfAbsent(updateSessionPermissionsCustomerRequest.getAgentRequestId(),
                                                updateSessionPermissionsCustomerRequest);
    }

    @VisibleForTesting
    @Override
    IgniteCache<String, UpdateSessionPermissionsCustomerRequest> getCache() {
        // Creates the cache from the prepared configuration on the first call and returns the
        // existing cache on later calls.
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }

}
