package dcv.sm.model;

/**
 * Errors reported by an agent, as told to the customer.
 */
public enum AgentError {

    DCV_NOT_RUNNING("The DCV server is not running"),
    DCV_VERSION_NOT_SUPPORTED("The DCV server version is not supported"),
    DCV_CLI_ERROR("The DCV command line tool returned an error"),
    INTERNAL_ERROR("An internal error occurred in the agent");

    private final String mDescription;

    AgentError(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Returns the message of the enum combined with the details
     *
     * @param details to add to the enum description
     * @return enum description + details
     */
    public String getDescription(String details) {
        if (details != null) {
            return mDescription + ". " + details;
        }
        return mDescription;
    }
}
