package dcv.sm.model.createSessions;

/**
 * Reasons for failing a create session customer request.
 */
public enum CreateSessionFailureReason {

    /**
     * DCV Server in a state where it can not be used temporarily
     */
    AGENT_UNHEALTHY,

    /**
     * Maximum configured retries has been reached.
     */
    MAX_RETRY_REACHED,

    /**
     * The required Retry mechanism is disabled.
     */
    RETRY_DISABLED,

    /**
     * The session has moved to another state.
     */
    SESSION_NOT_IN_CREATING_STATE,

    /**
     * Customer Request timed out in the create session request queue of SM.
     */
    ENQUEUED_FOR_TOO_LONG,

    /**
     * Unknown reason
     */
    UNKNOWN
}
