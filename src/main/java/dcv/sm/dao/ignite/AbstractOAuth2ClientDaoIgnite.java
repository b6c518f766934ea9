/*
 * Stores OAuth2 clients in an Ignite cache whose name each subclass supplies through getCacheName.
 * The constructor builds one cache configuration, with the broker's backup count and, when
 * persistence is enabled, a read-through and write-through store. getCache then gets or creates
 * the cache from that configuration on every call, so addClient and getClients share one
 * cluster-wide cache. Clients are keyed by their id, so adding a client whose id is already stored
 * replaces the stored one.
 */
package dcv.sm.dao.ignite;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.OAuth2ClientDao;
import dcv.sm.model.OAuth2Client;
import dcv.sm.persistence.CacheStoreFactoryBuilder;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.cache.Cache;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.ScanQuery;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * OAuth2 clients kept in an Ignite cache, keyed by client id, in the cache named by {@link #getCacheName()}.
 */
public abstract class AbstractOAuth2ClientDaoIgnite extends BaseDistributedDao<OAuth2Client> implements OAuth2ClientDao {

    private final Ignite mIgnite;
    /**
     * Built once in the constructor and reused by every getCache call, so every lookup names the
     * same cache with the same settings.
     */
    private final CacheConfiguration<String, OAuth2Client> mCacheConfiguration;

    protected AbstractOAuth2ClientDaoIgnite(final Ignite ignite,
                                            final BrokerConfiguration brokerConfiguration,
                                            final CacheStoreFactoryBuilder<OAuth2Client> cacheStoreFactoryBuilder) {
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(cacheStoreFactoryBuilder != null, "cacheStoreFactoryBuilder is null.");

        mIgnite = ignite;
        // getCacheName runs here, before the subclass's own fields are set, so it must not depend
        // on instance state; the subclasses return a static constant.
        mCacheConfiguration = buildBaseCacheConfiguration(getCacheName(), brokerConfiguration);
        setupPersistenceIfEnabled(mCacheConfiguration, getCacheName(), brokerConfiguration, cacheStoreFactoryBuilder);
    }

    /**
     * Returns the name of the cache of the clients.
     */
    abstract String getCacheName();

    @Override
    public void addClient(final OAuth2Client client) {
        Preconditions.checkArgument(client != null, "client is null.");
        getCache().put(client.getId(), client);
    }

    @Override
    public Collection<OAuth2Client> getClients() {
        final ScanQuery<String, OAuth2Client> query = new ScanQuery<>();
        try (final QueryCursor<Cache.Entry<String, OAuth2Client>> cursor = getCache().query(query)) {
            // The scan visits the whole cache, and getAll reads every entry into memory before
            // try-with-resources closes the cursor; an empty cache gives an empty list.
            return cursor.getAll().stream().map(Cache.Entry::getValue).collect(Collectors.toList());
        }
    }

    @Override
    IgniteCache<String, OAuth2Client> getCache() {
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }
}
