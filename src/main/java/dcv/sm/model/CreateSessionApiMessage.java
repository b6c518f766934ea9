/*
 * Fixed user-facing error texts for a create-session request, one for each kind of failure, each
 * returned unchanged by getDescription.
 */
package dcv.sm.model;

public enum CreateSessionApiMessage {
    EMPTY_BODY("Invalid input"),
    /**
     * The limits of 100 sessions and 256 characters below are written into the texts rather than
     * taken from a shared constant, so they must be edited here if those limits change.
     */
    ILLEGAL_NUMBER_OF_SESSIONS("The number of sessions to create must be lower than or equal to: 100"),
    NOT_ENOUGH_PARAMETERS("The request must include at least name, owner and type."),
    INVALID_DCV_SESSION_NAME("The session name must not be longer than 256 characters."),
    INVALID_DCV_OWNER("The owner is not a valid Windows or Posix user name."),
    INVALID_SESSION_TYPE("The session type must be Virtual or Console."),
    ILLEGAL_USE_OF_DEPRECATED_PARAMETER("InitFilePath and InitFile cannot be both set, InitFilePath is deprecated: use InitFile."),
    AUTORUN_FILE_ARGUMENTS_WITHOUT_AUTORUN_FILE("AutorunFileArguments cannot be set without AutorunFile."),
    AUTORUN_FILE_TOO_MANY_ARGUMENTS("AutorunFileArguments has too many arguments."),
    AUTORUN_FILE_ARGUMENT_TOO_LONG("An argument of AutorunFileArguments is too long."),
    DCV_GL_ENABLED_NOT_AVAILABLE_FOR_CONSOLE_SESSIONS("DcvGlEnabled cannot be set for Console sessions."),
    /**
     * The text ends with ": ", so it reads as complete only when further text, such as the parse
     * error, follows it.
     */
    REQUIREMENTS_EXPRESSION_PARSE_ERROR("The requirements expression cannot be parsed: "),
    NO_DCV_SERVER_FOUND("No dcv server found for the session."),
    NO_DCV_SERVER_FOUND_MAX_ENQUEUED("No dcv server found for the session and the create session requests queue is full."),
    INTERNAL_ERROR("An internal error occurred. Try again."),
    ;

    private final String mDescription;

    CreateSessionApiMessage(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }
}
