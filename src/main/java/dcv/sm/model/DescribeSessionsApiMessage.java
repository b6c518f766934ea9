/*
 * Fixed user-facing error texts for a describe-sessions request, each returned unchanged by
 * getDescription.
 */
package dcv.sm.model;

public enum DescribeSessionsApiMessage {
    MAX_RESULTS_INVALID("MaxResults must be between 1 and 1000"),
    ILLEGAL_NUMBER_OF_SESSION_IDS("The number of session ids must be lower than or equal to: 1000"),
    INVALID_DCV_SESSION_ID("Session IDs must match the following regex: ^[a-zA-Z0-9_][A-zA-Z0-9_\\-]*$"),
    ILLEGAL_NUMBER_OF_FILTERS("The number of filters must be lower than or equal to: 1000"),
    /**
     * Ends with ": ", so the text is complete only with further text, such as the filter's name,
     * after it.
     */
    UNKNOWN_FILTER("Unknown filter: "),
    OWNER_DEFINED_MULTIPLE_TIMES_FILTER("The owner filter can be defined only once"),
    INVALID_TOKEN("The NextToken is not valid"),
    ;

    private final String mDescription;

    DescribeSessionsApiMessage(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
