package dcv.sm.api.validators;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import dcv.sm.BrokerConfiguration;
import dcv.sm.js2p.DcvSession;
import dcv.sm.model.CreateSessionApiMessage;

import io.swagger.model.CreateSessionRequestData;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * This class validates the requests coming from the client for creating the session.
 */
@Slf4j
public class CreateSessionRequestDataValidator {

    private final SessionPropertiesValidator mSessionPropertiesValidator;

    private final BrokerConfiguration mBrokerConfiguration;

    /**
     * Constructor with Guice dependency injection.
     *
     * @param sessionPropertiesValidator The session properties validator
     * @param brokerConfiguration        The configuration for broker
     */
    @Inject
    public CreateSessionRequestDataValidator(final SessionPropertiesValidator sessionPropertiesValidator,
                                             final BrokerConfiguration brokerConfiguration) {
        Preconditions.checkArgument(sessionPropertiesValidator != null, "sessionPropertiesValidator is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        mSessionPropertiesValidator = sessionPropertiesValidator;
        mBrokerConfiguration = brokerConfiguration;
    }

    /**
     * This method validates the request data for the createSession API.
     *
     * @param data The request data to validate
     * @return the ValidationResult with the validation status and an optional error message in case of errors.
     */
    public ValidationResult validate(final CreateSessionRequestData data) {
        Preconditions.checkArgument(data != null, "data is null.");
        if (StringUtils.isBlank(data.getName()) || StringUtils.isBlank(data.getOwner()) || StringUtils
                .isBlank(data.getType())) {
            return new ValidationResult(false, CreateSessionApiMessage.NOT_ENOUGH_PARAMETERS.getDescription());
        }

        if (mSessionPropertiesValidator.isInvalidDcvSessionName(data.getName())) {
            return new ValidationResult(false, CreateSessionApiMessage.INVALID_DCV_SESSION_NAME.getDescription());
        }

        if (mBrokerConfiguration.isDcvSessionOwnerValidationEnabled() &&
            mSessionPropertiesValidator.isInvalidWindowsUsername(data.getOwner()) &&
            mSessionPropertiesValidator.isInvalidPosixUsername(data.getOwner())) {
            return new ValidationResult(false, CreateSessionApiMessage.INVALID_DCV_OWNER.getDescription());
        }

        try {
            DcvSession.Type.fromValue(data.getType().toUpperCase());
        } catch (IllegalArgumentException iae) {
            return new ValidationResult(false, CreateSessionApiMessage.INVALID_SESSION_TYPE.getDescription());
        }

        // Return an error if both InitFilePath and InitFile are set
        if (StringUtils.isNotBlank(data.getInitFilePath()) && (
                StringUtils.isNotBlank(data.getInitFile()))) {
            return new ValidationResult(false,
                    CreateSessionApiMessage.ILLEGAL_USE_OF_DEPRECATED_PARAMETER.getDescription());
        }

        // Log deprecation message if InitFilePath is filled
        if (StringUtils.isNotBlank(data.getInitFilePath())) {
            log.warn(
                    "Using DEPRECATED parameter InitFilePath for createSession, please start using the new parameter InitFile");
        }

        // Validate autorun arguments in case autorun file parameter is defined
        if (data.getAutorunFileArguments() != null) {
            List<String> arguments = data.getAutorunFileArguments();
            if (arguments.size() > 0 && StringUtils.isBlank(data.getAutorunFile())) {
                return new ValidationResult(false,
                        CreateSessionApiMessage.AUTORUN_FILE_ARGUMENTS_WITHOUT_AUTORUN_FILE.getDescription());
            }
            if (arguments.size() > mBrokerConfiguration.getAutorunFileArgumentsMaxSize()) {
                return new ValidationResult(false,
                        CreateSessionApiMessage.AUTORUN_FILE_TOO_MANY_ARGUMENTS.getDescription());
            }
            for (String argument : arguments) {
                if (argument.length() > mBrokerConfiguration.getAutorunFileArgumentsMaxArgumentLength()) {
                    return new ValidationResult(false,
                            CreateSessionApiMessage.AUTORUN_FILE_ARGUMENT_TOO_LONG.getDescription());
                }
            }
        }

        // Validate DCV GL is not being explicitly set for console sessions
        if (data.isDcvGlEnabled() != null && "CONSOLE".equalsIgnoreCase(data.getType())) {
            return new ValidationResult(false, CreateSessionApiMessage.DCV_GL_ENABLED_NOT_AVAILABLE_FOR_CONSOLE_SESSIONS.getDescription());
        }

        return new ValidationResult(true);
    }
}
