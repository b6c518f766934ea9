/*
 * Lists the reasons a delete-session request can be recorded as failed.
 */
package dcv.sm.model.deleteSessions;

public enum DeleteSessionFailureReason {
    AGENT_UNHEALTHY,
    MAX_RETRY_REACHED,
    SESSION_NOT_IN_DELETING_READY_UNKNOWN_STATE,
    UNKNOWN
}
