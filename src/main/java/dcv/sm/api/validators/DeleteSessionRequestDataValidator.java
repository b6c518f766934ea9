package dcv.sm.api.validators;

import com.google.common.base.Preconditions;

import dcv.sm.model.DeleteSessionApiMessage;

import io.swagger.model.DeleteSessionRequestData;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * This class validates the requests coming from the client for deleting sessions.
 */
public class DeleteSessionRequestDataValidator {

    private final SessionPropertiesValidator mSessionPropertiesValidator;

    /**
     * Constructor with Guice dependency injection.
     *
     * @param sessionPropertiesValidator The session properties validator
     */
    @Inject
    public DeleteSessionRequestDataValidator(final SessionPropertiesValidator sessionPropertiesValidator) {
        Preconditions.checkArgument(sessionPropertiesValidator != null, "sessionPropertiesValidator is null.");
        mSessionPropertiesValidator = sessionPropertiesValidator;
    }

    /**
     * This method validates the request data for the deleteSession API.
     *
     * @param data The request data to be validated.
     * @return the ValidationResult with the validation status and an optional error message in case of errors.
     */
    public ValidationResult validate(final DeleteSessionRequestData data) {
        Preconditions.checkArgument(data != null, "data is null.");
        if (StringUtils.isBlank(data.getSessionId()) || StringUtils.isBlank(data.getOwner())) {
            return new ValidationResult(false, DeleteSessionApiMessage.NOT_ENOUGH_PARAMETERS.getDescription());
        }

        if (mSessionPropertiesValidator.isInvalidDcvSessionId(data.getSessionId())) {
            return new ValidationResult(false, DeleteSessionApiMessage.INVALID_DCV_SESSION_ID.getDescription());
        }

        return new ValidationResult(true);
    }
}
