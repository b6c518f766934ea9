package dcv.sm.api.validators;

import com.google.common.base.Preconditions;

import dcv.sm.model.GetSessionScreenshotsApiMessage;
import dcv.sm.utils.MagicNumbers;

import io.swagger.model.GetSessionScreenshotRequestData;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This class validates the requests coming from the client for retrieving screenshots.
 */
public class GetSessionScreenshotRequestBodyValidator {

    /**
     * One success instance is shared by every call that passes.
     */
    private static final ValidationResult SUCCESS = new ValidationResult(true);

    private final GetSessionScreenshotRequestDataValidator mRequestDataValidator;

    /**
     * Constructor with Guice dependency injection.
     *
     * @param requestDataValidator The request data validator
     */
    @Inject
    public GetSessionScreenshotRequestBodyValidator(
            final GetSessionScreenshotRequestDataValidator requestDataValidator) {
        Preconditions.checkArgument(requestDataValidator != null, "requestDataValidator is null.");

        mRequestDataValidator = requestDataValidator;
    }

    /**
     * This method validates the request data for the getSessionScreenshots API.
     *
     * @param body The API request data to validate
     * @return the ValidationResult with the validation status and an optional error message in case of errors.
     */
    public ValidationResult validate(final List<GetSessionScreenshotRequestData> body) {
        // A null list and an empty list are both reported as an empty body.
        if (CollectionUtils.isEmpty(body)) {
            return new ValidationResult(false, GetSessionScreenshotsApiMessage.EMPTY_BODY.getDescription());
        }
        // The size limit is enforced before any entry is validated, so an oversized body gets this
        // message even if its entries are also bad.
        if (body.size() > MagicNumbers.MAX_SESSION_SCREENSHOTS_TO_GET) {
            return new ValidationResult(false,
                                        GetSessionScreenshotsApiMessage.ILLEGAL_NUMBER_OF_SESSIONS.getDescription());
        }

        for (final GetSessionScreenshotRequestData requestData : body) {
            // Each entry goes through the per-entry validator. The first failing result is
            // returned unchanged, with its own message, and the remaining entries are not checked.
            final ValidationResult validationResult = mRequestDataValidator.validate(requestData);
            if (!validationResult.isValid()) {
                return validationResult;
            }
        }

        return SUCCESS;
    }
}
