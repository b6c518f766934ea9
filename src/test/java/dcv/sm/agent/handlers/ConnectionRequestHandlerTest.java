/*
 * Checks that ConnectionRequestHandler answers an agent's connection request with exactly one
 * message on the agent session. That message must accept the connection, echo the request id and
 * pick the top of the agent's supported protocol range.
 */
package dcv.sm.agent.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import dcv.sm.agent.AgentSession;
import dcv.sm.js2p.AgentMessage;
import dcv.sm.js2p.BrokerMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ConnectionRequestHandlerTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void acceptsTheAgentConnectionWithItsHighestProtocolVersion() throws Exception {
        // The agent supports protocol versions 1 to 3, so the expected answer picks 3.
        AgentMessage agentMessage = MAPPER.readValue("{\"connectionRequest\": {\"requestId\": \"r1\","
                + " \"minProtocolVersionSupported\": 1, \"maxProtocolVersionSupported\": 3}}", AgentMessage.class);
        List<BrokerMessage> sent = new ArrayList<>();

        // An in-memory session that reports itself open with a fixed address and adds each sent
        // message to the list, so the test can inspect what the handler sent.
        new ConnectionRequestHandler().handle(agentMessage.getConnectionRequest(), new AgentSession() {
            public void sendMessage(BrokerMessage brokerMessage) { sent.add(brokerMessage); }
            public boolean isOpen() { return true; }
            public void close() { }
            public String getRemoteAddress() { return "127.0.0.1:1"; }
            public String getAgentId() { return "127.0.0.1:1"; }
            public Optional<String> getAuthorizationToken() { return Optional.empty(); }
        });

        assertEquals(1, sent.size());
        // The response is compared as serialized JSON, so field names, field order and the echoed
        // request id r1 must all match exactly.
        assertEquals("{\"connectionResponse\":{\"requestId\":\"r1\",\"connectionAccepted\":true,\"protocolVersion\":3}}",
                MAPPER.writeValueAsString(sent.get(0)));
    }
}
