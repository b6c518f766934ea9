/*
 * Ties the OAuth2 client DAO to the cache of agent clients; storing and listing come from the base
 * class unchanged.
 */
package dcv.sm.dao.ignite;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.OAuth2ClientDao;
import dcv.sm.model.OAuth2Client;
import dcv.sm.persistence.CacheStoreFactoryBuilder;

import javax.inject.Inject;

import org.apache.ignite.Ignite;

public class AgentOAuth2ClientDaoIgnite extends AbstractOAuth2ClientDaoIgnite implements OAuth2ClientDao {

    /**
     * Static because the base constructor reads it through getCacheName before any field of this
     * class would be set.
     */
    private static final String OAUTH2_CLIENTS_CACHE = "AgentOAuth2Clients";

    @Inject
    public AgentOAuth2ClientDaoIgnite(final Ignite ignite,
                                      final BrokerConfiguration brokerConfiguration,
                                      final CacheStoreFactoryBuilder<OAuth2Client> cacheStoreFactoryBuilder) {
        super(ignite, brokerConfiguration, cacheStoreFactoryBuilder);
    }

    @Override
    String getCacheName() {
        return OAUTH2_CLIENTS_CACHE;
    }
}
