package dcv.sm.api.validators;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

/**
 * Validates DCV server properties.
 */
public class ServerPropertiesValidator {

    /**
     * Returns true if DCV server Id is invalid, false otherwise.
     * An Id is invalid if it is blank or not Base64.
     *
     * @param serverId the server Id
     * @return true if DCV server Id is invalid, false otherwise
     */
    public boolean isInvalidServerId(final String serverId) {
        return StringUtils.isBlank(serverId) ||
                !Base64.isBase64(serverId.getBytes(StandardCharsets.UTF_8));
    }
}
