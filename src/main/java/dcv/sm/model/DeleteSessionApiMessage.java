/*
 * Fixed user-facing texts for a delete-session request, covering its errors and its two success
 * outcomes, each returned unchanged by getDescription.
 */
package dcv.sm.model;

public enum DeleteSessionApiMessage {
    ILLEGAL_NUMBER_OF_SESSIONS("The number of sessions to delete must be lower than or equal to: 100"),
    NOT_ENOUGH_PARAMETERS("The request must include at least session id and owner."),
    INVALID_DCV_SESSION_ID("Session IDs must match the following regex: ^[a-zA-Z0-9_][A-zA-Z0-9_\\-]*$"),
    DCV_SESSION_DOES_NOT_EXISTS("The requested dcvSession does not exist"),
    DELETE_SESSION_OWNER_MISMATCH("The owner specified in the request is different from the session owner"),
    DELETE_SESSION_WRONG_STATE("The session is not in a state that can be deleted"),
    DELETE_SESSION_WRONG_STATE_FORCE("The session is not in a state that can be deleted, even with force"),
    /**
     * Not every constant is an error: these two report success, one while the deletion is still
     * under way and one once it is done.
     */
    SUCCESS_DELETING("The session is being deleted"),
    SUCCESS_DELETED("The session is deleted"),
    INTERNAL_ERROR("An internal error occurred. Try again."),
    ;

    private final String mDescription;

    DeleteSessionApiMessage(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
