package dcv.sm.api.validators;

import com.google.common.base.Preconditions;

import dcv.sm.model.ConnectSessionApiMessage;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * This class validates the requests coming from the client for requesting connection to an existing session.
 */
public class SessionConnectionRequestDataValidator {

    private static final ValidationResult SUCCESS = new ValidationResult(true);

    private final SessionPropertiesValidator mSessionPropertiesValidator;

    /**
     * Constructor with Guice dependency injection.
     *
     * @param sessionPropertiesValidator The session properties validator
     */
    @Inject
    public SessionConnectionRequestDataValidator(final SessionPropertiesValidator sessionPropertiesValidator) {
        Preconditions.checkArgument(sessionPropertiesValidator != null, "sessionPropertiesValidator is null.");

        mSessionPropertiesValidator = sessionPropertiesValidator;
    }

    /**
     * This method validates the request data for connecting to a session.
     *
     * @param sessionId The session ID
     * @param user The user
     * @return the ValidationResult with the validation status and an optional error message in case of errors.
     */
    public ValidationResult validate(final String sessionId, final String user) {

        if (StringUtils.isBlank(sessionId)) {
            return new ValidationResult(false, ConnectSessionApiMessage.SESSION_ID_NOT_PRESENT.getDescription());
        }

        if (StringUtils.isBlank(user)) {
            return new ValidationResult(false, ConnectSessionApiMessage.USER_NOT_PRESENT.getDescription());
        }

        if (mSessionPropertiesValidator.isInvalidDcvSessionId(sessionId)) {
            return new ValidationResult(false, ConnectSessionApiMessage.INVALID_DCV_SESSION_ID.getDescription());
        }

        return SUCCESS;
    }

}
