package dcv.sm.dao;

import dcv.sm.model.BrokerPrivateKey;

import java.security.interfaces.ECPrivateKey;

/**
 * AuthServerPrivateKeyDAO is to store private key for current an previous private keys utilized to sign
 * temporary token for authorization server calls
 */
public interface BrokerAuthServerPrivateKeyDao extends Dao<BrokerPrivateKey> {
    /**
     * Add The private key and associated private Key Id to the repository
     *
     * @param keyId the private key Id
     * @param ecPrivateKey the signing private key
     * @return true the key was not present and hence added
     */
    boolean addIfAbsent(String keyId, ECPrivateKey ecPrivateKey);

    /**
     * Update ECPrivateKey
     *
     * @param keyId private key id
     * @param ecPrivateKey the private key to update
     */
    void add(String keyId, ECPrivateKey ecPrivateKey);
}
