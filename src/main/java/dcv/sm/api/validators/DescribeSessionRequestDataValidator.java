package dcv.sm.api.validators;

import com.google.common.base.Preconditions;

import dcv.sm.business.DescribeNextTokenManager;
import dcv.sm.exceptions.OwnerFilterDefinedMultipleTimesException;
import dcv.sm.exceptions.UnknownFilterException;
import dcv.sm.model.DescribeSessionsApiMessage;
import dcv.sm.utils.ConverterUtils;
import dcv.sm.utils.MagicNumbers;

import io.swagger.model.DescribeSessionsRequestData;
import io.swagger.model.KeyValuePair;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;

/**
 * This class validates the requests coming from the client for retrieving session information.
 */
public class DescribeSessionRequestDataValidator {

    private final DescribeNextTokenManager mDescribeNextTokenManager;
    private final SessionPropertiesValidator mSessionPropertiesValidator;

    /**
     * Constructor with Guice dependency injection.
     *
     * @param describeNextTokenManager   The token manager
     * @param sessionPropertiesValidator The session properties validator
     */
    @Inject
    public DescribeSessionRequestDataValidator(final DescribeNextTokenManager describeNextTokenManager,
                                               final SessionPropertiesValidator sessionPropertiesValidator) {

        Preconditions.checkArgument(describeNextTokenManager != null, "describeNextTokenManager is null.");
        Preconditions.checkArgument(sessionPropertiesValidator != null, "sessionPropertiesValidator is null.");

        mDescribeNextTokenManager = describeNextTokenManager;
        mSessionPropertiesValidator = sessionPropertiesValidator;
    }

    /**
     * This method validates the request data for the describeSessions API.
     *
     * @param data The API request data to validate
     * @return the ValidationResult with the validation status and an optional error message in case of errors.
     */
    public ValidationResult validate(final DescribeSessionsRequestData data) {
        // A null request throws IllegalArgumentException instead of returning an invalid result.
        Preconditions.checkArgument(data != null, "data is null.");
        // Validate max results parameter between 1 and 1000
        Integer maxResults = data.getMaxResults();
        // A null maxResults is accepted. Zero and negative values are rejected, and a value equal
        // to the upper bound passes.
        if (maxResults != null && (maxResults <= 0 || maxResults > MagicNumbers.MAX_RESULTS_HIGHER_VALUE)) {
            return new ValidationResult(false, DescribeSessionsApiMessage.MAX_RESULTS_INVALID.getDescription());
        }

        // Validate the number of session IDs is at most 1000
        if (data.getSessionIds() != null) {
            // The count is checked before the per-ID loop, so an oversized list is rejected
            // without validating each ID.
            if (data.getSessionIds().size() > MagicNumbers.MAX_SESSION_IDS_HIGHER_VALUE) {
                return new ValidationResult(false,
                                            DescribeSessionsApiMessage.ILLEGAL_NUMBER_OF_SESSION_IDS
                                                    .getDescription());
            }

            // Validate session ID filter
            for (final String sessionId : data.getSessionIds()) {
                // The first invalid session ID ends validation.
                if (mSessionPropertiesValidator.isInvalidDcvSessionId(sessionId)) {
                    return new ValidationResult(false,
                                                DescribeSessionsApiMessage.INVALID_DCV_SESSION_ID.getDescription());
                }
            }
        }

        // Validate the number of filters is at most 1000
        final List<KeyValuePair> filters = data.getFilters();
        // The filter count is checked before conversion, so conversion never runs on an oversized
        // list.
        if (filters != null && filters.size() > MagicNumbers.MAX_FILTERS) {
            return new ValidationResult(false, DescribeSessionsApiMessage.ILLEGAL_NUMBER_OF_FILTERS.getDescription());
        }

        try {
            // The converted filters are discarded. The call is made only to surface an unknown
            // filter key or a repeated owner filter as exceptions.
            ConverterUtils.convertToSessionFilters(data.getFilters());
        } catch (UnknownFilterException e) {
            // The unknown filter name is appended directly after the description, with no
            // separator added here.
            return new ValidationResult(false,
                    DescribeSessionsApiMessage.UNKNOWN_FILTER.getDescription() + e.getUnknownFilter());
        } catch (OwnerFilterDefinedMultipleTimesException e) {
            return new ValidationResult(false,
                    DescribeSessionsApiMessage.OWNER_DEFINED_MULTIPLE_TIMES_FILTER.getDescription());
        }
        // Validate NextToken is valid
        if (!isNextTokenValid(data.getNextToken())) {
            // Unlike the server variant, the token is checked last here. ID and filter errors
            // therefore take precedence over a bad token.
            return new ValidationResult(false, DescribeSessionsApiMessage.INVALID_TOKEN.getDescription());
        }

        return new ValidationResult(true);
    }

    // A blank token is accepted; otherwise the token manager decides
    private boolean isNextTokenValid(final String nextToken) {
        if (StringUtils.isNotBlank(nextToken)) {
            return mDescribeNextTokenManager.isNextTokenValid(nextToken);
        }
        return true;
    }
}
