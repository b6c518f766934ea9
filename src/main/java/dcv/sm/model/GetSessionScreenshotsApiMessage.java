/*
 * Fixed user-facing error texts for a get-session-screenshots request, each returned unchanged by
 * getDescription.
 */
package dcv.sm.model;

public enum GetSessionScreenshotsApiMessage {
    EMPTY_BODY("Invalid input"),
    /**
     * The limit of 5 sessions lives only in this text, so it must be edited here if that limit
     * changes.
     */
    ILLEGAL_NUMBER_OF_SESSIONS("The number of sessions must be lower than or equal to: 5"),
    NOT_ENOUGH_PARAMETERS("The request must include at least session id."),
    INVALID_DCV_SESSION_ID("Session IDs must match the following regex: ^[a-zA-Z0-9_][A-zA-Z0-9_\\-]*$"),
    INVALID_SCREENSHOT_MAX_HEIGHT("The screenshot max height must be greater than 0"),
    INVALID_SCREENSHOT_MAX_WIDTH("The screenshot max width must be greater than 0"),
    DCV_SESSION_NOT_FOUND("The requested dcvSession does not exist"),
    DCV_SESSION_IS_NOT_IN_READY_STATE("The session is not in READY state"),
    INTERNAL_ERROR("An internal error occurred. Try again."),
    ;

    private final String mDescription;

    GetSessionScreenshotsApiMessage(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
