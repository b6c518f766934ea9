/*
 * The receiving side of the broker-to-broker agent proxy. It checks the wrapper, looks up the
 * target agent's session through AgentManager and sends it the inner BrokerMessage. A wrapper with
 * a null payload, blank agent id or null message throws IllegalArgumentException. When no session
 * exists for the agent id, the message is logged and dropped, with no retry or reply to the
 * sending broker.
 */
package dcv.sm.messaging.consumers;

import com.google.common.base.Preconditions;

import dcv.sm.agent.AgentManager;
import dcv.sm.agent.AgentSession;
import dcv.sm.model.BrokerAgentProxyMessage;

import java.util.Optional;
import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * A consumer of proxied broker messages. This consumer dispatches the contained broker message to the session of
 * the targeted agent, if that agent is known to this broker.
 */
@Slf4j
public class BrokerAgentProxyMessageConsumer implements Consumer<BrokerAgentProxyMessage> {

    private final AgentManager mAgentManager;

    @Inject
    public BrokerAgentProxyMessageConsumer(AgentManager agentManager) {
        Preconditions.checkArgument(agentManager != null);
        mAgentManager = agentManager;
    }

    @Override
    public void accept(BrokerAgentProxyMessage brokerAgentProxyMessage) {
        Preconditions.checkArgument(brokerAgentProxyMessage != null, "brokerAgentProxyMessage is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(brokerAgentProxyMessage.getAgentId()), "brokerAgentProxyMessage.getAgentId() is blank.");
        Preconditions.checkArgument(brokerAgentProxyMessage.getBrokerMessage() != null, "brokerAgentProxyMessage.getBrokerMessage() is null.");
        log.info("Processing a new {} message.", BrokerAgentProxyMessage.class.getSimpleName());
        // The lookup is by agent id only, so the agent must be known to this broker's AgentManager
        // when the message arrives.
        Optional<AgentSession> agentSession = mAgentManager.getAgentSession(brokerAgentProxyMessage.getAgentId());
        if (!agentSession.isPresent()) {
            log.error("AgentId {} not found. Aborting message dispatching to agent.", brokerAgentProxyMessage.getAgentId());
            // An absent agent ends processing quietly; an exception here would be caught and
            // logged by a wrapping IgniteTopic listener anyway.
            return;
        }
        agentSession.get().sendMessage(brokerAgentProxyMessage.getBrokerMessage());
        log.info("Broker message dispatched to agent {}.", brokerAgentProxyMessage.getAgentId());
        log.debug("Message {} dispatched to agent {}.", brokerAgentProxyMessage.getBrokerMessage(), brokerAgentProxyMessage.getAgentId());
    }

}
