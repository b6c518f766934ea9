package dcv.sm.sweeper;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.model.OAuth2Client;
import dcv.sm.oauth2.OAuth2ClientManager;
import dcv.sm.utils.TimeProvider;

import javax.inject.Inject;
import javax.inject.Named;

import lombok.extern.slf4j.Slf4j;

/**
 * This sweeper identifies stale Agent OAuth2Clients and removes them.
 *
 * All created OAuth2Clients have a creation timestamp and each time the client
 * is used it's last token timestamp is updated. If an Agent fails to connect
 * within a defined timeout then it is considered stale and is removed. If an
 * Agent created a client which has no last token timestamp or one that is older than
 * the defined timeout then the Agent client is stale and is removed.
 */
@Slf4j
public class AgentOAuth2ClientSweeper implements Sweeper {
    private final OAuth2ClientManager mOAuth2ClientManager;
    private final BrokerConfiguration mBrokerConfiguration;
    private final TimeProvider mTimeProvider;

    @Inject
    public AgentOAuth2ClientSweeper(
            @Named("AgentOAuth2ClientManager") OAuth2ClientManager oAuth2ClientManager,
            BrokerConfiguration brokerConfiguration,
            TimeProvider timeProvider
            ) {
        Preconditions.checkArgument(oAuth2ClientManager != null, "oAuth2ClientManager is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(timeProvider != null, "timeProvider is null.");

        mOAuth2ClientManager = oAuth2ClientManager;
        mBrokerConfiguration = brokerConfiguration;
        mTimeProvider = timeProvider;
    }

    @Override
    public void sweep() {
        log.info("Starting to sweep AgentOAuth2Clients.");

        mOAuth2ClientManager.getLocalClients().forEach(
                oAuth2Client -> {
                    Long clientCreationTime = oAuth2Client.getCreationTimestamp();
                    Long lastTokenTime = oAuth2Client.getLastTokenTimestamp();

                    // If there is no last token timestamp and the client was
                    // created longer ago than the configured maximum, remove it
                    if (lastTokenTime == null) {
                        if (clientCreationTime == null ||
                                (mTimeProvider.currentTimeMillis() - clientCreationTime) > mBrokerConfiguration.getMaxClientCreationTimestampMillis()) {
                            sweepOAuth2Client(oAuth2Client);
                        }
                    }
                    else {
                        // If the client was last used for token creation
                        // longer ago than the configured maximum, remove the client
                        if ((mTimeProvider.currentTimeMillis() - lastTokenTime)
                                > mBrokerConfiguration.getMaxClientLastTokenTimestampMillis()) {
                            sweepOAuth2Client(oAuth2Client);
                            }
                    }
                });

        log.info("Sweep of AgentOAuth2Clients completed.");
    }

    private void sweepOAuth2Client(OAuth2Client oAuth2Client) {
        log.info("Sweeping stale agent client. Id: {}, name: {}.",
                oAuth2Client.getId(),
                oAuth2Client.getName());

        mOAuth2ClientManager.deleteClient(oAuth2Client.getId());
    }
}
