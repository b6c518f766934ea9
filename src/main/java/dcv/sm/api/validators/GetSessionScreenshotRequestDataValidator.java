package dcv.sm.api.validators;

import com.google.common.base.Preconditions;

import dcv.sm.model.GetSessionScreenshotsApiMessage;
import dcv.sm.utils.MagicNumbers;

import io.swagger.model.GetSessionScreenshotRequestData;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * This class validates the requests coming from the client for retrieving screenshot of a session.
 */
public class GetSessionScreenshotRequestDataValidator {

    /**
     * One success instance is shared by every call that passes.
     */
    private static final ValidationResult SUCCESS = new ValidationResult(true);

    private final SessionPropertiesValidator mSessionPropertiesValidator;

    /**
     * Constructor with Guice dependency injection.
     *
     * @param sessionPropertiesValidator The session properties validator
     */
    @Inject
    public GetSessionScreenshotRequestDataValidator(final SessionPropertiesValidator sessionPropertiesValidator) {
        Preconditions.checkArgument(sessionPropertiesValidator != null, "sessionPropertiesValidator is null.");

        mSessionPropertiesValidator = sessionPropertiesValidator;
    }

    /**
     * This method validates the request data for the getSessionScreenshots API.
     *
     * @param data The API request data to validate
     * @return the ValidationResult with the validation status and an optional error message in case of errors.
     */
    public ValidationResult validate(final GetSessionScreenshotRequestData data) {
        // A null entry yields an invalid result instead of throwing, because the body validator
        // passes list entries straight through. A blank session ID gets the same message.
        if (data == null || StringUtils.isBlank(data.getSessionId())) {
            return new ValidationResult(false,
                                        GetSessionScreenshotsApiMessage.NOT_ENOUGH_PARAMETERS.getDescription());
        }

        // This is only reached with a non-blank session ID.
        if (mSessionPropertiesValidator.isInvalidDcvSessionId(data.getSessionId())) {
            return new ValidationResult(false,
                                        GetSessionScreenshotsApiMessage.INVALID_DCV_SESSION_ID.getDescription());
        }

        // A null max height is accepted. Only a lower bound is enforced, and a value equal to the
        // minimum passes.
        if (data.getMaxHeight() != null && data.getMaxHeight() < MagicNumbers.SCREENSHOT_MAX_HEIGHT_MIN) {
            return new ValidationResult(false,
                                        GetSessionScreenshotsApiMessage.INVALID_SCREENSHOT_MAX_HEIGHT
                                                .getDescription());
        }

        // Height is checked before width, so a request with both values too small reports the
        // height error.
        if (data.getMaxWidth() != null && data.getMaxWidth() < MagicNumbers.SCREENSHOT_MAX_WIDTH_MIN) {
            return new ValidationResult(false,
                                        GetSessionScreenshotsApiMessage.INVALID_SCREENSHOT_MAX_WIDTH
                                                .getDescription());
        }

        return SUCCESS;
    }
}
