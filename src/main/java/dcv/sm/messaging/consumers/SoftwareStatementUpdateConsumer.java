/*
 * On a software statement update event, has SoftwareStatementManager copy its cached software
 * statements to local disk, logging before and after; the type fits the Consumer that Topic.listen
 * accepts.
 */
package dcv.sm.messaging.consumers;

import com.google.common.base.Preconditions;

import dcv.sm.oauth2.SoftwareStatementManager;

import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * A Consumer that syncs an OAuth2 cache of software statements into disk.
 */
@Slf4j
public class SoftwareStatementUpdateConsumer implements Consumer<String> {

    private final SoftwareStatementManager mSoftwareStatementManager;

    @Inject
    public SoftwareStatementUpdateConsumer(SoftwareStatementManager softwareStatementManager) {
        // Rejects a null manager with IllegalArgumentException before any event can arrive.
        Preconditions.checkArgument(softwareStatementManager != null, "softwareStatementManager is null.");
        mSoftwareStatementManager = softwareStatementManager;
    }

    @Override
    public void accept(String s) {
        log.info("Software statements updated.");
        mSoftwareStatementManager.syncFromCacheToDisk();
        // Logged only when syncFromCacheToDisk returns without throwing.
        log.info("Software statements synced on disk from cache.");
    }

}
