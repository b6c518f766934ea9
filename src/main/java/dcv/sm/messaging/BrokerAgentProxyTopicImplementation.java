/*
 * Forwards a broker message to an agent connected to another broker, using cluster topic
 * messaging. proxyMessage wraps the message with the agent id and publishes it to the target
 * broker on a topic named after that broker's id. listenForProxyMessage subscribes a consumer on
 * the topic named after this broker's configured id. Both sides build names through buildTopic, so
 * a message arrives only when the sender's target id equals the receiver's configured broker id.
 */
package dcv.sm.messaging;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.js2p.BrokerMessage;
import dcv.sm.model.BrokerAgentProxyMessage;

import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * An implementation that uses the cluster topic messaging. The topic is formatted with the brokerId a suffix is
 * appended to it concatenated with a "-".
 */
@Slf4j
public class BrokerAgentProxyTopicImplementation implements BrokerAgentProxy {

    private final BrokerConfiguration mBrokerConfiguration;
    private final Topic mTopicMessaging;

    @Inject
    public BrokerAgentProxyTopicImplementation(BrokerConfiguration brokerConfiguration, Topic topicMessaging) {
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null");
        Preconditions.checkArgument(topicMessaging != null, "topicMessaging is null");
        mBrokerConfiguration = brokerConfiguration;
        mTopicMessaging = topicMessaging;
    }

    /**
     * Appends a fixed suffix, so broker id "b1" gives topic "b1-BrokerMessageProxy"; changing it
     * breaks delivery between brokers that build names differently.
     */
    private String buildTopic(String brokerId) {
        return brokerId + "-BrokerMessageProxy";
    }

    @Override
    public void proxyMessage(String targetBrokerId, String agentId, BrokerMessage brokerMessage) {
        Preconditions.checkArgument(StringUtils.isNotBlank(targetBrokerId), "brokerId is blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "agentId is blank.");
        Preconditions.checkArgument(brokerMessage != null, "message is null");
        // The agent id travels inside the payload so the receiving broker can pick the agent
        // session.
        BrokerAgentProxyMessage brokerAgentProxyMessage = new BrokerAgentProxyMessage(brokerMessage, agentId);
        String topic = buildTopic(targetBrokerId);
        // The broker id is passed as well as the topic so that the message is addressed only to
        // that broker's node, not to every listener on the cluster.
        publish(targetBrokerId, topic, brokerAgentProxyMessage);
    }

    private void publish(String brokerId, String topic, BrokerAgentProxyMessage message) {
        log.info("publishing message on topic {}.", topic);
        mTopicMessaging.publish(brokerId, topic, message);
        log.info("Published a broker message on topic {}.", topic);
        log.debug("Published {} on topic {}.", message, topic);
    }

    @Override
    public void listenForProxyMessage(Consumer<BrokerAgentProxyMessage> messageConsumer) {
        Preconditions.checkArgument(messageConsumer != null, "consumer is null.");
        // Listens on this broker's own topic, the one that senders build from their target id.
        String topic = buildTopic(mBrokerConfiguration.getBrokerId());
        // With IgniteTopic, a second call for the same topic fails with IllegalStateException.
        mTopicMessaging.listen(topic, messageConsumer);
        log.info("Listening on topic {} with consumer {}.", topic, messageConsumer);
    }

}
