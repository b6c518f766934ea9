package dcv.sm.api.validators;

import com.google.common.base.Preconditions;

import dcv.sm.model.ResolveSessionApiMessage;

import io.swagger.model.Endpoint;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * This class validates the requests coming from the client for resolving an existing session.
 */
public class ResolveSessionRequestDataValidator {

    private static final ValidationResult SUCCESS = new ValidationResult(true);
    private final SessionPropertiesValidator mSessionPropertiesValidator;

    /**
     * Constructor with Guice dependency injection.
     *
     * @param sessionPropertiesValidator The session properties validator
     */
    @Inject
    public ResolveSessionRequestDataValidator(final SessionPropertiesValidator sessionPropertiesValidator) {
        Preconditions.checkArgument(sessionPropertiesValidator != null, "sessionPropertiesValidator is null.");

        mSessionPropertiesValidator = sessionPropertiesValidator;
    }

    /**
     * This method validates the request data for the resolveSession API.
     *
     * @param transport The transport protocol to validate
     * @param sessionId The ID which identifies the DCV session
     * @return the ValidationResult with the validation status and an optional error message in case of errors.
     */
    public ValidationResult validate(final String transport, final String sessionId) {

        if (StringUtils.isBlank(transport)) {
            return new ValidationResult(false, ResolveSessionApiMessage.TRANSPORT_NOT_PRESENT.getDescription());
        }
        if (StringUtils.isBlank(sessionId)) {
            return new ValidationResult(false, ResolveSessionApiMessage.SESSION_ID_NOT_PRESENT.getDescription());
        }

        if (!isValidProtocol(transport)) {
            return new ValidationResult(false, ResolveSessionApiMessage.INVALID_TRANSPORT.getDescription());
        }

        if (mSessionPropertiesValidator.isInvalidDcvSessionId(sessionId)) {
            return new ValidationResult(false, ResolveSessionApiMessage.INVALID_DCV_SESSION_ID.getDescription());
        }

        return SUCCESS;
    }

    /**
     * Returns true if the protocol is QUIC or HTTP (case-insensitive), false otherwise.
     *
     * @param protocol The protocol to check if is valid
     * @return True if the protocol is valid, false otherwise
     */
    public static boolean isValidProtocol(final String protocol) {
        return Endpoint.ProtocolEnum.QUIC.toString().equalsIgnoreCase(protocol) ||
                Endpoint.ProtocolEnum.HTTP.toString().equalsIgnoreCase(protocol);
    }

}
