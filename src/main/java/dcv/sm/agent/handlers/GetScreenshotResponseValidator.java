/*
 * Decides whether a screenshot response from an agent has the fields needed to process it. For the
 * first missing or malformed field it logs an error and returns false instead of throwing. Only a
 * null response itself throws. A response whose success flag is false passes without any
 * screenshot checks, so callers must still branch on that flag.
 */
package dcv.sm.agent.handlers;

import com.google.common.base.Preconditions;

import dcv.sm.js2p.GetScreenshotResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * validator for GetScreenshotResponse
 */
@Slf4j
public class GetScreenshotResponseValidator {
    /**
     * responses are valid as long as they contain:
     * (a) a result, with a success flag
     * (b) a screenshot with session id, image data, image format and a non-negative creation time
     *     if response.result.success is true
     */
    public boolean isValid(final GetScreenshotResponse response) {
        // A null input is a caller error and throws IllegalArgumentException; every other problem
        // returns false.
        Preconditions.checkArgument(response != null, "response is null.");
        // must have result field
        if (response.getResult() == null) {
            log.error("No result find in {}.", response);
            return false;
        } else if (response.getResult().getSuccess() == null) {
            log.error("No success flag found in {}.", response);
            return false;

        } else if (response.getResult().getSuccess()) {
            if (response.getDcvSessionScreenshot() == null) {
                log.error("No screenshot found in {}.", response);
                return false;
            }

            if (StringUtils.isBlank(response.getDcvSessionScreenshot().getSessionId())) {
                log.error("No session id in screenshot response {}.", response);
                return false;
            }
            if (StringUtils.isBlank(response.getDcvSessionScreenshot().getImageData())) {
                log.error("No image data in screenshot response {}.", response);
                return false;
            }
            // The format is only checked for null, while the string fields above must also be
            // non-blank.
            if (response.getDcvSessionScreenshot().getImageFormat() == null) {
                log.error("No image format in screenshot response {}.", response);
                return false;
            }
            // check creationTime is valid  time
            if (StringUtils.isBlank(response.getDcvSessionScreenshot().getCreationTime())) {
                log.error("No creation time in screenshot response {}.", response);
                return false;
            }
            try {
                // parseLong accepts an optional sign, so +12 parses to 12 and passes, -5 parses
                // but fails the check below, and a value with a space such as " 12" is not blank
                // but throws and lands in the catch.
                final long time = Long.parseLong(response.getDcvSessionScreenshot().getCreationTime());
                // Zero is accepted; only negative values are rejected.
                if (time < 0) {
                    log.error("The screenshot creation time is not a valid time: {}.", response.getDcvSessionScreenshot().getCreationTime());
                    return false;
                }
            } catch (final NumberFormatException e) {
                log.error("The screenshot creation time is not a valid number: {}.", response.getDcvSessionScreenshot().getCreationTime());
                return false;
            }
        }
        // Reached both for a failed result that carries a flag and for a successful result whose
        // screenshot passed every check.
        return true;
    }
}
