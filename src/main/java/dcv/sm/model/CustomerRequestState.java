package dcv.sm.model;

/**
 * State of a customer request (create, delete or update permissions of sessions) handled by the agents.
 */
public enum CustomerRequestState {
    /**
     * Reordering these constants changes each one's ordinal() and compareTo order.
     */
    IN_PROGRESS,
    COMPLETE,
    FAILED
}
