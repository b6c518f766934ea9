/*
 * On a broker auth server key renewal event, has KeysManager copy the cached broker auth server
 * keys to local disk, logging around the call.
 */
package dcv.sm.messaging.consumers;

import com.google.common.base.Preconditions;

import dcv.sm.oauth2.KeysManager;

import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * A Consumer that syncs the broker auth server key pairs cache to local disk.
 */
@Slf4j
public class RenewBrokerAuthServerKeysConsumer implements Consumer<String> {

    private final KeysManager mKeysManager;

    @Inject
    public RenewBrokerAuthServerKeysConsumer(KeysManager keysManager) {
        // Null is rejected with IllegalArgumentException at construction.
        Preconditions.checkArgument(keysManager != null, "keysManager is null.");
        mKeysManager = keysManager;
    }

    @Override
    public void accept(String s) {
        log.info("Broker auth server keys renewed.");
        // The payload string plays no part; each event triggers the same sync.
        mKeysManager.syncBrokerAuthServerKeysFromCacheToDisk();
        log.info("Broker auth server keys synced on disk from cache.");
    }

}
