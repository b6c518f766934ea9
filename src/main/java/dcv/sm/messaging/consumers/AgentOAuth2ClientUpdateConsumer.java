/*
 * Answers any message by syncing the agent OAuth2ClientManager's cache to disk.
 */
package dcv.sm.messaging.consumers;

import com.google.common.base.Preconditions;

import dcv.sm.oauth2.OAuth2ClientManager;

import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

/**
 * A Consumer that syncs a cache to disk.
 */
@Slf4j
public class AgentOAuth2ClientUpdateConsumer implements Consumer<String> {

    private final OAuth2ClientManager mAgentOAuth2ClientManager;

    @Inject
    public AgentOAuth2ClientUpdateConsumer(@Named("AgentOAuth2ClientManager")
                                                  OAuth2ClientManager oAuth2ClientManager) {
        Preconditions.checkArgument(oAuth2ClientManager != null, "oAuth2ClientManager is null.");
        mAgentOAuth2ClientManager = oAuth2ClientManager;
    }

    @Override
    public void accept(String s) {
        log.info("Portal OAuth2 client change.");
        mAgentOAuth2ClientManager.syncFromCacheToDisk();
        log.info("Cache synced to disk.");
    }

}
