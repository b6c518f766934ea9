package dcv.sm.dao;

import dcv.sm.model.BrokerKeyPair;

import java.util.Collection;
import java.util.Optional;

/**
 * KeyPairDao for the KeyPair used by the Connection Broker
 */
public interface BrokerKeyPairDao {

    /**
     * Gets all the Broker KeyPair
     *
     * @return the broker KeyPair
     */
    Collection<BrokerKeyPair> getAll();

    /**
     * Add the keyPair if absent
     *
     * @param brokerKeyPair the brokerKeyPair
     * @return true if the keyPair was absent.
     */
    boolean addIfAbsent(BrokerKeyPair brokerKeyPair);

    /**
     * Add The keyPair
     *
     * @param brokerKeyPair the key pair
     */
    void add(BrokerKeyPair brokerKeyPair);

    /**
     * Get the KeyPair based on KeyId
     *
     * @param keyId the broker Key Id
     * @return the brokerKeyPair or Optional.empty() if not found
     */
    Optional<BrokerKeyPair> get(String keyId);

}
