/*
 * One agent's connection: send broker messages, check or close it, and read its identity and
 * optional token.
 */
package dcv.sm.agent;

import dcv.sm.js2p.BrokerMessage;

import java.util.Optional;

public interface AgentSession {
    void sendMessage(BrokerMessage brokerMessage);
    boolean isOpen();
    void close();
    String getRemoteAddress();
    String getAgentId();
    Optional<String> getAuthorizationToken();
}
