/*
 * Stores the authorization servers' public keys in an Ignite cache under a string key that joins
 * key id and algorithm, so one key id can hold a separate key for each algorithm. The constructor
 * builds the cache configuration once, adding a write-through store when persistence is enabled.
 * addPublicKey wraps the key in a BrokerPublicKey and puts it, and getPublicKey looks it up by the
 * same joined key.
 */
package dcv.sm.dao.ignite;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.AuthServerPublicKeyDao;
import dcv.sm.model.BrokerPublicKey;
import dcv.sm.model.JWTAlgorithm;
import dcv.sm.persistence.CacheStoreFactoryBuilder;

import java.security.PublicKey;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.configuration.CacheConfiguration;

/**
 * Dao that queries Ignite to lookup/save the authorization servers' public keys, keyed by key id and algorithm.
 */
public class AuthServerPublicKeyDaoIgnite extends BaseDaoIgnite<BrokerPublicKey> implements AuthServerPublicKeyDao {
    private static final String CACHE_NAME = "AuthServerPublicKey";

    private final Ignite mIgnite;
    private final CacheConfiguration<String, BrokerPublicKey> mCacheConfiguration;

    @Inject
    public AuthServerPublicKeyDaoIgnite(Ignite ignite, BrokerConfiguration brokerConfiguration,
            CacheStoreFactoryBuilder<BrokerPublicKey> cacheStoreFactoryBuilder) {
        Preconditions.checkArgument(ignite != null, "ignite is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(cacheStoreFactoryBuilder != null, "cacheStoreFactoryBuilder is null.");

        mIgnite = ignite;
        mCacheConfiguration = buildBaseCacheConfiguration(CACHE_NAME, brokerConfiguration);
        setupPersistenceIfEnabled(mCacheConfiguration, CACHE_NAME, brokerConfiguration, cacheStoreFactoryBuilder);
    }

    @Override
    public void addPublicKey(String keyId, JWTAlgorithm alg, PublicKey publicKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(keyId), "keyId is blank.");
        Preconditions.checkArgument(alg != null, "alg is null.");
        Preconditions.checkArgument(publicKey != null, "publicKey is null.");
        // put replaces any key already stored for this key id and algorithm.
        getCache().put(toCacheKey(keyId, alg), new BrokerPublicKey(keyId, publicKey, alg));
    }

    @Override
    public Optional<BrokerPublicKey> getPublicKey(String keyId, JWTAlgorithm alg) {
        Preconditions.checkArgument(StringUtils.isNotBlank(keyId), "keyId is blank.");
        Preconditions.checkArgument(alg != null, "alg is null.");
        // Ignite's get returns null on a miss, which ofNullable turns into an empty Optional.
        return Optional.ofNullable(getCache().get(toCacheKey(keyId, alg)));
    }

    private String toCacheKey(String keyId, JWTAlgorithm alg) {
        // For example key id "abc" with ES256 gives "abc:ES256"; add and get both build their keys
        // here, so their keys match.
        return keyId + ":" + alg.name();
    }

    @Override
    IgniteCache<String, BrokerPublicKey> getCache() {
        return mIgnite.getOrCreateCache(mCacheConfiguration);
    }
}
