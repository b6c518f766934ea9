/*
 * Fixed error texts for a describe-servers request; the 1 to 1000 and 1000 limits live only in the
 * text and must be edited here if they change.
 */
package dcv.sm.model;

public enum DescribeServersApiMessage {
    MAX_RESULTS_INVALID("MaxResults must be between 1 and 1000"),
    ILLEGAL_NUMBER_OF_SERVER_IDS("The number of server ids must be lower than or equal to: 1000"),
    INVALID_TOKEN("The NextToken is not valid"),
    INVALID_DCV_SERVER_ID("Provided server id is not valid."),
    ;

    private final String mDescription;

    DescribeServersApiMessage(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
