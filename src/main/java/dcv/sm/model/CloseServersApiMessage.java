/*
 * Fixed user-facing texts for the outcomes of a close-servers request, each returned as is by
 * getDescription.
 */
package dcv.sm.model;

public enum CloseServersApiMessage {
    EMPTY_BODY("Invalid input"),
    INTERNAL_ERROR("An internal error occurred. Try again."),
    /**
     * The limit of 100 is written into the text itself, so it must be edited here if that limit
     * changes.
     */
    ILLEGAL_NUMBER_OF_SERVERS("The number of servers to close must be lower than or equal to: 100"),
    NOT_ENOUGH_PARAMETERS("The request must include at least server id."),
    DCV_SERVER_NOT_FOUND("Dcv server not found."),
    DCV_SERVER_NOT_IDLE("Dcv server is not idle: it has sessions. Use Force to close it anyway."),
    INVALID_DCV_SERVER_ID("Provided server id is not valid."),
    ;

    private final String mDescription;

    CloseServersApiMessage(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
