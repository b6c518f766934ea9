/*
 * Handles a connect session key rotation event by having KeysManager copy its cached connect
 * session key pairs to local disk, with a log line on each side.
 */
package dcv.sm.messaging.consumers;

import com.google.common.base.Preconditions;

import dcv.sm.oauth2.KeysManager;

import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * A Consumer that syncs the connect session key pairs cache to local disk.
 */
@Slf4j
public class ConnectSessionKeysRotationConsumer implements Consumer<String> {

    private final KeysManager mKeysManager;

    @Inject
    public ConnectSessionKeysRotationConsumer(KeysManager keysManager) {
        // Fails fast with IllegalArgumentException on a null manager, so accept can call it
        // without a check.
        Preconditions.checkArgument(keysManager != null, "keysManager is null.");
        mKeysManager = keysManager;
    }

    @Override
    public void accept(String s) {
        log.info("ConnectSession key pair rotation occurred, syncing cache to disk.");
        mKeysManager.syncConnectSessionKeyPairsFromCacheToDisk();
        // Reached only if the sync returns normally; an exception from it skips this log.
        log.info("ConnectSession key pair syncing done.");
    }

}
