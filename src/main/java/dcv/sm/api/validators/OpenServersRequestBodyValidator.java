package dcv.sm.api.validators;

import com.google.common.base.Preconditions;

import dcv.sm.model.OpenServersApiMessage;
import dcv.sm.utils.MagicNumbers;

import io.swagger.model.OpenServerRequestData;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * This class validates the requests coming from the client for opening the servers.
 */
public class OpenServersRequestBodyValidator {

    /**
     * One success instance is shared by every call that passes.
     */
    private static final ValidationResult SUCCESS = new ValidationResult(true);

    private final ServerPropertiesValidator mServerPropertiesValidator;

    /**
     * Constructor with Guice dependency injection.
     *
     * @param serverPropertiesValidator The server properties validator
     */
    @Inject
    public OpenServersRequestBodyValidator(final ServerPropertiesValidator serverPropertiesValidator) {
        Preconditions.checkArgument(serverPropertiesValidator != null, "serverPropertiesValidator is null.");

        mServerPropertiesValidator = serverPropertiesValidator;
    }

    /**
     * This method validates the request data for the openServers API.
     *
     * @param body The request data to be validated.
     * @return the ValidationResult with the validation status and an optional error message in case of errors.
     */
    public ValidationResult validate(final List<OpenServerRequestData> body) {
        // A null list and an empty list are both reported as an empty body.
        if (CollectionUtils.isEmpty(body)) {
            return new ValidationResult(false, OpenServersApiMessage.EMPTY_BODY.getDescription());
        }
        // The size limit is checked before the loop, so an oversized body is rejected without
        // checking any server ID.
        if (body.size() > MagicNumbers.MAX_SERVERS_TO_OPEN_CLOSE) {
            return new ValidationResult(false, OpenServersApiMessage.ILLEGAL_NUMBER_OF_SERVERS.getDescription());
        }
        for (final OpenServerRequestData requestData : body) {
            // A null entry or a blank, whitespace-only ID is rejected here, so the ID validator
            // only ever sees non-blank strings. The first failing entry ends validation.
            if (requestData == null || StringUtils.isBlank(requestData.getServerId())) {
                return new ValidationResult(false, OpenServersApiMessage.NOT_ENOUGH_PARAMETERS.getDescription());
            }
            if (mServerPropertiesValidator.isInvalidServerId(requestData.getServerId())) {
                return new ValidationResult(false, OpenServersApiMessage.INVALID_DCV_SERVER_ID.getDescription());
            }
        }
        return SUCCESS;
    }
}
