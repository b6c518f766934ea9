package dcv.sm.dao;

import dcv.sm.model.OAuth2Client;

import java.util.Collection;

/**
 * DAO interface for the OAuth2Client
 */
public interface OAuth2ClientDao extends Dao<OAuth2Client>,  DistributedDao<OAuth2Client> {
    /**
     * Add the client to the repository
     *
     * @param client the client
     */
    void addClient(OAuth2Client client);

    /**
     * Get all the record of the OAuth2Client
     * @return Collection of all the OAuth2Client data
     */
    Collection<OAuth2Client> getClients();
}
