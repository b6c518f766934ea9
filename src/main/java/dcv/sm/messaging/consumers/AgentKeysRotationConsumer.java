/*
 * Reacts to an agent key rotation event by having KeysManager copy its cached agent key pairs to
 * local disk, logging before and after.
 */
package dcv.sm.messaging.consumers;

import com.google.common.base.Preconditions;

import dcv.sm.oauth2.KeysManager;

import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * A Consumer that syncs the agent key pairs cache to local disk.
 */
@Slf4j
public class AgentKeysRotationConsumer implements Consumer<String> {

    private final KeysManager mKeysManager;

    @Inject
    public AgentKeysRotationConsumer(KeysManager keysManager) {
        // A null manager fails here with IllegalArgumentException rather than later inside accept.
        Preconditions.checkArgument(keysManager != null, "keysManager is null.");
        mKeysManager = keysManager;
    }

    @Override
    public void accept(String s) {
        log.info("Agent key pair rotation occurred, syncing cache to disk.");
        // The message string is ignored; every call runs the same sync.
        mKeysManager.syncAgentKeyPairsFromCacheToDisk();
        log.info("Agent key pair syncing done.");
    }

}
