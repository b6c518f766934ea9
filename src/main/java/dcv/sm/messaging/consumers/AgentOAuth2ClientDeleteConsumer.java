/*
 * Takes a message whose payload is an OAuth2 client id and has the agent OAuth2ClientManager
 * delete that client from disk.
 */
package dcv.sm.messaging.consumers;

import com.google.common.base.Preconditions;

import dcv.sm.oauth2.OAuth2ClientManager;

import java.util.function.Consumer;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * A consumer that takes messages with a clientId as data and deletes the client record from disk.
 */
@Slf4j
public class AgentOAuth2ClientDeleteConsumer implements Consumer<String> {

    private final OAuth2ClientManager mOAuth2ClientManager;

    @Inject
    public AgentOAuth2ClientDeleteConsumer(@Named("AgentOAuth2ClientManager") OAuth2ClientManager oAuth2ClientManager) {
        Preconditions.checkArgument(oAuth2ClientManager != null, "oAuth2ClientManager is null.");
        mOAuth2ClientManager = oAuth2ClientManager;
    }

    @Override
    public void accept(String clientId) {
        // A null or blank id throws IllegalArgumentException before the manager is called, so
        // nothing is deleted.
        Preconditions.checkArgument(StringUtils.isNotBlank(clientId), "clientId is blank.");
        log.info("A new agent OAuth2 client deletion occurred. Id: {}.", clientId);
        mOAuth2ClientManager.deleteClientFromDisk(clientId);
    }

}
