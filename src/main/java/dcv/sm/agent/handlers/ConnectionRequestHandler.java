/*
 * Answers an agent's connection request by accepting it without any condition. The reply is a
 * ConnectionResponse sent over the same session, and it echoes the request id and adopts the
 * agent's highest supported protocol version.
 */
package dcv.sm.agent.handlers;

import com.google.common.base.Preconditions;

import dcv.sm.agent.AgentSession;
import dcv.sm.js2p.BrokerMessage;
import dcv.sm.js2p.ConnectionRequest;
import dcv.sm.js2p.ConnectionResponse;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ConnectionRequestHandler {

    @Inject
    public ConnectionRequestHandler() {}

    public void handle(ConnectionRequest request, AgentSession agentSession) {
        Preconditions.checkArgument(request != null, "response is null");
        Preconditions.checkArgument(agentSession != null, "agentSession is null.");

        log.info("Accept all requests.");

        // The protocol version is taken directly from the maximum the agent reports and is not
        // compared with any broker-side version. The request id is copied back into the reply
        // unchanged.
        ConnectionResponse connectionResponse = new ConnectionResponse()
                .withConnectionAccepted(true)
                .withProtocolVersion(request.getMaxProtocolVersionSupported())
                .withRequestId(request.getRequestId());

        agentSession.sendMessage(new BrokerMessage().withConnectionResponse(connectionResponse));
        log.info("Sent connection accepted response to agent {}.", agentSession.getAgentId());
    }
}
