/*
 * Names the cache of the agents' key pairs, so that they are kept apart from the other key-pair
 * caches.
 */
package dcv.sm.dao.ignite;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.BrokerKeyPairDao;
import dcv.sm.model.BrokerKeyPair;
import dcv.sm.persistence.CacheStoreFactoryBuilder;

import javax.inject.Inject;

import org.apache.ignite.Ignite;

/**
 * Dao that queries Ignite to lookup/save the key pairs of the agents' tokens.
 */
public class AgentKeyPairDaoIgnite extends BrokerKeyPairDaoIgnite implements BrokerKeyPairDao {
    /**
     * Static because the base constructor reads it through getCacheName before this class's fields
     * would be set.
     */
    private static final String CACHE_NAME = "AgentKeyPair";

    @Inject
    public AgentKeyPairDaoIgnite(Ignite ignite, BrokerConfiguration brokerConfiguration,
            CacheStoreFactoryBuilder<BrokerKeyPair> cacheStoreFactoryBuilder) {
        super(ignite, brokerConfiguration, cacheStoreFactoryBuilder);
    }

    @Override
    String getCacheName() {
        return CACHE_NAME;
    }
}
