package dcv.sm.messaging;

import dcv.sm.js2p.BrokerMessage;
import dcv.sm.model.BrokerAgentProxyMessage;

import java.util.function.Consumer;

/**
 * An interface that forwards BrokerMessage to Agent instances living in brokers other that the one the broker
 * session is currently associated with.
 */
public interface BrokerAgentProxy {

    void proxyMessage(String targetBrokerId, String agentId, BrokerMessage brokerMessage);

    void listenForProxyMessage(Consumer<BrokerAgentProxyMessage> messageConsumer);

}
