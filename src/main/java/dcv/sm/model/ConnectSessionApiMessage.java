/*
 * Fixed user-facing error texts for a connect-session request, each returned unchanged by
 * getDescription.
 */
package dcv.sm.model;

public enum ConnectSessionApiMessage {
    SESSION_ID_NOT_PRESENT("Session Id not present"),
    USER_NOT_PRESENT("User not present"),
    /**
     * The regex here is only text shown to users; nothing in this enum applies it.
     */
    INVALID_DCV_SESSION_ID("Session IDs must match the following regex: ^[a-zA-Z0-9_][A-zA-Z0-9_\\-]*$"),
    DCV_SESSION_DOES_NOT_EXISTS("The requested dcvSession does not exist"),
    DCV_SESSION_WRONG_STATE("The session is neither in READY nor UNKNOWN state"),
    ;

    private final String mDescription;

    ConnectSessionApiMessage(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
