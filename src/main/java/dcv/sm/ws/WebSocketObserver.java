package dcv.sm.ws;

import dcv.sm.agent.AgentSession;

/**
 * Observer of web socket events.
 */
public interface WebSocketObserver {

    /**
     * Handles onBytes event.
     *
     * @param agentSession the agent session.
     * @param buf        the buffer.
     * @param offset     the offset of the data.
     * @param len        the data length.
     */
    void onBytes(final AgentSession agentSession, byte[] buf, int offset, int len);

    /**
     * Handles onText event.
     *
     * @param agentSession the agent session.
     * @param message    the text message.
     */
    void onText(final AgentSession agentSession, final String message);

    /**
     * Handles onError event.
     *
     * @param agentSession the agent session.
     * @param throwable  the throwable causing this error.
     */
    void onError(final AgentSession agentSession, final Throwable throwable);

    /**
     * Handles onClose event.
     *
     * @param agentSession the agent session.
     */
    void onClose(final AgentSession agentSession);

    /**
     * Handles onConnect event.
     *
     * @param agentSession the agent session.
     */
    void onConnect(final AgentSession agentSession);
}
