/*
 * A fixed set of outcomes for updating session permissions, each paired with the readable text
 * that getDescription returns for reporting.
 */
package dcv.sm.model;

/**
 * Class that enumerates the messages that are reported by the API.
 */
public enum UpdateSessionPermissionsApiMessage {
    /**
     * The bound of 100 is only written into this message text and nothing here enforces it, so if
     * the limit changes this text must change too.
     */
    ILLEGAL_NUMBER_OF_PERMISSIONS("The number of sessions permissions must be greater than 0 and lower than or equal to: 100"),
    SESSION_ID_NOT_SET("The session id is not set"),
    SESSION_ID_TOO_LONG("The session id is too long"),
    SESSION_STATE_NOT_IN_READY_UNKNOWN("The session state is neither in READY nor UNKNOWN state"),
    OWNER_NOT_SET("The session owner is not set"),
    PERMISSIONS_FILE_NOT_SET("The permissions file is not set"),
    DCV_SESSION_DOES_NOT_EXISTS("The requested dcvSession does not exist"),
    SESSION_OWNER_MISMATCH("The owner specified in the request is different from the session owner"),
    INTERNAL_ERROR("An internal error occurred. Try again"),
    /**
     * SUCCESS sits among the error cases, so not every constant marks a failure.
     */
    SUCCESS("Success"),
    INVALID_DCV_SESSION_ID("Session IDs must match the following regex: ^[a-zA-Z0-9_][A-zA-Z0-9_\\-]*$");

    private final String mDescription;

    UpdateSessionPermissionsApiMessage(String description) {
        this.mDescription = description;
    }

    public String getDescription() {
        return this.mDescription;
    }
}
