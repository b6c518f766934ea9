/*
 * Pairs a BrokerMessage with the ID of the agent it targets, in a mutable holder. The setters and
 * the fluent with* methods change the same instance, so equality and hash codes follow any later
 * change to either field.
 */
package dcv.sm.model;

import dcv.sm.js2p.BrokerMessage;

import java.util.Objects;

/**
 * Encapsulate a {@link BrokerMessage} along with the ID of the target agent.
 */
public class BrokerAgentProxyMessage {

    private BrokerMessage mBrokerMessage;
    private String mAgentId;

    /**
     * Leaves both fields null; equals and hashCode go through Objects.equals and Objects.hash, so
     * null fields compare and hash without error.
     */
    public BrokerAgentProxyMessage() { }

    public BrokerAgentProxyMessage(BrokerMessage brokerMessage, String agentId) {
        this.mBrokerMessage = brokerMessage;
        this.mAgentId = agentId;
    }

    public BrokerMessage getBrokerMessage() {
        return mBrokerMessage;
    }

    public void setBrokerMessage(BrokerMessage brokerMessage) {
        this.mBrokerMessage = brokerMessage;
    }

    /**
     * Changes this instance and returns it rather than a copy, so new
     * BrokerAgentProxyMessage().withAgentId(id).withBrokerMessage(m) fills one object.
     */
    public BrokerAgentProxyMessage withBrokerMessage(BrokerMessage brokerMessage) {
        this.mBrokerMessage = brokerMessage;
        return this;
    }

    public String getAgentId() {
        return mAgentId;
    }

    public void setAgentId(String agentId) {
        this.mAgentId = agentId;
    }

    public BrokerAgentProxyMessage withAgentId(String agentId) {
        this.mAgentId = agentId;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires an exact class match, not instanceof, so a subclass instance never equals a
        // base instance.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BrokerAgentProxyMessage that = (BrokerAgentProxyMessage) o;
        return Objects.equals(mBrokerMessage, that.mBrokerMessage)
            && Objects.equals(mAgentId, that.mAgentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mBrokerMessage, mAgentId);
    }

    @Override
    public String toString() {
        return "BrokerAgentProxyMessage{"
            + "mBrokerMessage=" + mBrokerMessage
            + ", mAgentId='" + mAgentId + '\''
            + '}';
    }

}
