/*
 * Stores the private keys that sign the broker's API tokens in an Ignite cache keyed by key id,
 * always tagging them ES256. The constructor prepares the cache configuration once, adding the
 * persistence store when enabled. addIfAbsent lets the first writer win when several brokers start
 * together, while add overwrites unconditionally, which KeysManager relies on when it renews the
 * key.
 */
package dcv.sm.dao.ignite;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.BrokerAuthServerPrivateKeyDao;
import dcv.sm.model.BrokerPrivateKey;
import dcv.sm.model.JWTAlgorithm;
import dcv.sm.persistence.CacheStoreFactoryBuilder;

import java.security.interfaces.ECPrivateKey;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Dao that queries Ignite to lookup/save the private keys signing the broker's OAuth2 API tokens, keyed by key id.
 */
public class BrokerAuthServerPrivateKeyDaoIgnite extends BaseDaoIgnite<BrokerPrivateKey>
        implements BrokerAuthServerPrivateKeyDao {
    private static final String CACHE_NAME = "BrokerAuthServerPrivateKey";

    private final Ignite mIgnite;
    private final CacheConfiguration<String, BrokerPrivateKey> mCacheConfiguration;

    @Inject
    public BrokerAuthServerPrivateKeyDaoIgnite(Ignite ignite, BrokerConfiguration brokerConfiguration,
            CacheStoreFactoryBuilder<BrokerPrivateKey> cacheStoreFactoryBuilder) {
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(cacheStoreFactoryBuilder != null, "cacheStoreFactoryBuilder is null.");

        mIgnite = ignite;
        mCacheConfiguration = buildBaseCacheConfiguration(CACHE_NAME, brokerConfiguration);
        setupPersistenceIfEnabled(mCacheConfiguration, CACHE_NAME, brokerConfiguration, cacheStoreFactoryBuilder);
    }

    @Override
    public boolean addIfAbsent(String keyId, ECPrivateKey ecPrivateKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(keyId), "keyId is blank.");
        Preconditions.checkArgument(ecPrivateKey != null, "ecPrivateKey is null.");
        // putIfAbsent is atomic across the cluster and returns true only when no key was stored
        // under this id, so the caller learns whether its own key was the one kept.
        return getCache().putIfAbsent(keyId, new BrokerPrivateKey(ecPrivateKey, JWTAlgorithm.ES256));
    }

    @Override
    public void add(String keyId, ECPrivateKey ecPrivateKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(keyId), "keyId is blank.");
        Preconditions.checkArgument(ecPrivateKey != null, "ecPrivateKey is null.");
        // Unlike addIfAbsent, this replaces any key already stored under the id.
        getCache().put(keyId, new BrokerPrivateKey(ecPrivateKey, JWTAlgorithm.ES256));
    }

    @Override
    IgniteCache<String, BrokerPrivateKey> getCache() {
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }
}
