/*
 * Maps each failure case of the open-servers API to the text that getDescription returns. The
 * limit of 100 in ILLEGAL_NUMBER_OF_SERVERS is only fixed wording here and is not tied to any
 * constant.
 */
package dcv.sm.model;

public enum OpenServersApiMessage {
    EMPTY_BODY("Invalid input"),
    INTERNAL_ERROR("An internal error occurred. Try again."),
    ILLEGAL_NUMBER_OF_SERVERS("The number of servers to open must be lower than or equal to: 100"),
    NOT_ENOUGH_PARAMETERS("The request must include at least server id."),
    DCV_SERVER_NOT_FOUND("Dcv server not found."),
    INVALID_DCV_SERVER_ID("Provided server id is not valid."),
    ;

    private final String mDescription;

    OpenServersApiMessage(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
