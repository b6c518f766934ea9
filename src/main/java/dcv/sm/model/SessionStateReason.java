package dcv.sm.model;

/**
 * Reason code for the session to be in a certain state.
 */
public enum SessionStateReason {


    CREATE_SESSION_FAILED("Create session failed");


    private final String mDescription;

    SessionStateReason(String description) {
        this.mDescription = description;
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
