package dcv.sm.api.validators;

import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import dcv.sm.business.DescribeNextTokenManager;
import dcv.sm.model.DescribeServersApiMessage;
import dcv.sm.utils.MagicNumbers;

import io.swagger.model.DescribeServersRequestData;

import org.apache.commons.lang3.StringUtils;

/**
 * This class validates the requests coming from the client for retrieving server information.
 */
public class DescribeServerRequestDataValidator {

    private final DescribeNextTokenManager mDescribeNextTokenManager;
    private final ServerPropertiesValidator mServerPropertiesValidator;

    /**
     * Constructor with Guice dependency injection.
     *
     * @param describeNextTokenManager  The token manager
     * @param serverPropertiesValidator The server properties validator
     */
    @Inject
    public DescribeServerRequestDataValidator(final DescribeNextTokenManager describeNextTokenManager,
                                              final ServerPropertiesValidator serverPropertiesValidator) {
        // A missing dependency fails at construction with IllegalArgumentException.
        Preconditions.checkArgument(describeNextTokenManager != null, "describeNextTokenManager is null.");
        Preconditions.checkArgument(serverPropertiesValidator != null, "serverPropertiesValidator is null.");

        mDescribeNextTokenManager = describeNextTokenManager;
        mServerPropertiesValidator = serverPropertiesValidator;
    }

    /**
     * This method validates the request data for the describeServer API.
     *
     * @param data The API request data to validate
     * @return the ValidationResult with the validation status and an optional error message in case of errors.
     */
    public ValidationResult validate(final DescribeServersRequestData data) {
        // A null request throws rather than returning an invalid result.
        Preconditions.checkArgument(data != null, "data is null");

        // Validate max results parameter between 1 and 1000
        final Integer maxResults = data.getMaxResults();
        // A null maxResults is accepted. Zero and negative values are rejected, and a value equal
        // to the upper bound passes.
        if (maxResults != null && (maxResults <= 0 || maxResults > MagicNumbers.MAX_RESULTS_HIGHER_VALUE)) {
            return new ValidationResult(false, DescribeServersApiMessage.MAX_RESULTS_INVALID.getDescription());
        }

        // Validate the number of server IDs is at most 1000
        if (data.getServerIds() != null &&
                data.getServerIds().size() > MagicNumbers.MAX_SERVER_IDS_HIGHER_VALUE) {
            // A null server ID list skips this check and the per-ID check below. An empty list
            // passes both.
            return new ValidationResult(false,
                    DescribeServersApiMessage.ILLEGAL_NUMBER_OF_SERVER_IDS.getDescription());
        }

        // Validate NextToken is valid
        if (!isNextTokenValid(data.getNextToken())) {
            // The token is checked before the individual IDs. A request with both a bad token and
            // a bad ID therefore reports the token error.
            return new ValidationResult(false, DescribeServersApiMessage.INVALID_TOKEN.getDescription());
        }

        // Validate DcvServerIds has valid IDs
        if (data.getServerIds() != null) {
            for (final String serverId : data.getServerIds()) {
                // The first invalid ID ends validation, and later IDs are not examined.
                if (mServerPropertiesValidator.isInvalidServerId(serverId)) {
                    return new ValidationResult(false,
                            DescribeServersApiMessage.INVALID_DCV_SERVER_ID.getDescription());
                }
            }
        }

        return new ValidationResult(true);
    }

    // A blank token is accepted; otherwise the token manager decides
    private boolean isNextTokenValid(final String nextToken) {
        // Only non-blank tokens reach the manager. Null, empty and whitespace-only tokens are
        // treated as no token.
        if (StringUtils.isNotBlank(nextToken)) {
            return mDescribeNextTokenManager.isNextTokenValid(nextToken);
        }
        return true;
    }
}
