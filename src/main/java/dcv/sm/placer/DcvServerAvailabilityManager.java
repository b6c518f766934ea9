/*
 * Decides whether a DCV server can take a new session by running ordered checks and returning the
 * first matching PlacingAvailability. Tags are flattened into a name-to-value map, either here or
 * by the caller. The map supplies the maximum virtual session count and the OS family. Validity is
 * checked first, so the later checks can unbox the broker-reserved counts and the maximum without
 * null errors.
 */
package dcv.sm.placer;

import com.google.common.base.Preconditions;

import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.Tag;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DcvServerAvailabilityManager {

    /**
     * Duplicate tag names keep the last value, since each put overwrites the earlier one; a null
     * tag list gives an empty map.
     */
    private Map<String, String> buildTags(final DcvServer dcvServer) {
        if (dcvServer.getTags() == null) {
            return Collections.emptyMap();
        }
        final Map<String, String> tags = new HashMap<>();

        for (Tag tag : dcvServer.getTags()) {
            tags.put(tag.getName(), tag.getValue());
        }
        return tags;

    }

    /**
     * Rejects a null server, then delegates with tags built from the server itself.
     */
    public PlacingAvailability availability(final DcvServer dcvServer) {
        Preconditions.checkArgument(dcvServer != null, "dcvServer is null.");
        return availability(dcvServer , buildTags(dcvServer));
    }

    /**
     * Is this DCV Server available for placing a new session
     * @return the placing availability of the server
     */
    public PlacingAvailability availability(final DcvServer dcvServer, final Map<String,String> dcvServerTags) {
        // Null here when the tag is missing or not a number, which makes the server count as not
        // valid.
        final Integer maxVirtualSessions = getMaxVirtualSessions(dcvServerTags);

        if (isDcvServerNotValid(dcvServer, maxVirtualSessions)) {
            return PlacingAvailability.UNAVAILABLE_DCV_SERVER_NOT_VALID;
        }
        // Readiness is checked before the open flag, so a server that is not ready and closed
        // reports NOT_READY.
        if (dcvServer.getServerState() != DcvServer.ServerState.READY) {
            return PlacingAvailability.UNAVAILABLE_DCV_SERVER_NOT_READY;
        }
        if (isDcvServerClosed(dcvServer)) {
            return PlacingAvailability.UNAVAILABLE_DCV_SERVER_CLOSED;
        }
        // Full is only tested after validity, because it unboxes counts that the validity check
        // ensured are non-null.
        if (isDcvServerFull(dcvServer, maxVirtualSessions)) {
            return PlacingAvailability.UNAVAILABLE_DCV_SERVER_FULL;
        }
        if ((isWindowsDcvServer(dcvServerTags)) && isLoggedUserCountGreaterThanZero(dcvServer)) {
            return PlacingAvailability.UNAVAILABLE_LOGGED_IN_USER;
        }
        return PlacingAvailability.AVAILABLE;
    }

    /**
     * Requires every session count, non-blank broker and agent ids, and a parsed maximum; any gap
     * yields NOT_VALID.
     */
    private boolean isDcvServerNotValid(DcvServer dcvServer, Integer maxVirtualSessions) {
        return dcvServer.getBrokerReservedProperties() == null ||
                dcvServer.getBrokerReservedProperties().getVirtualSessionCount() == null ||
                dcvServer.getBrokerReservedProperties().getConsoleSessionCount() == null  ||
                dcvServer.getBrokerReservedProperties().getSessionCount() == null ||
                StringUtils.isBlank(dcvServer.getBrokerReservedProperties().getBrokerId()) ||
                StringUtils.isBlank(dcvServer.getBrokerReservedProperties().getAgentId()) ||
                maxVirtualSessions == null;
    }

    private boolean isDcvServerClosed(DcvServer dcvServer) {
        // Only an explicit false counts as closed; a null open flag passes this check.
        return BooleanUtils.isFalse(dcvServer.getBrokerReservedIsOpen());
    }

    /**
     * Example: console 0, virtual 3, max 3 gives full; max -1 disables the limit; virtual 0 with
     * max 0 is not full, since a positive virtual count is required.
     */
    private boolean isDcvServerFull(DcvServer dcvServer, Integer maxVirtualSessions) {
        // when console session > 0 the server is considered full.
        if (dcvServer.getBrokerReservedProperties().getConsoleSessionCount() > 0) {
            return true;
        }
        return dcvServer.getBrokerReservedProperties().getVirtualSessionCount() > 0 &&
                dcvServer.getBrokerReservedProperties().getVirtualSessionCount() >= maxVirtualSessions &&
                // ignore max virtual session limit when maxVirtualSessions < 0
                maxVirtualSessions >= 0 ;
    }

    /**
     * Case-insensitive match, so "Windows" counts; a missing tag gives null and false.
     */
    private boolean isWindowsDcvServer(Map<String,String> tags) {
        return "windows".equalsIgnoreCase(tags.get("dcv:os-family"));
    }

    private boolean isLoggedUserCountGreaterThanZero(DcvServer dcvServer) {
        // logged-in users are not queried, so none are ever reported
        return false;
    }

    private Integer getMaxVirtualSessions(Map<String,String> tags) {
        return tagValueToInteger(tags, "dcv:max-virtual-sessions");
    }

    /**
     * Integer.valueOf accepts a leading sign such as "-1" but rejects surrounding spaces, so " 4"
     * logs an error and returns null.
     */
    private Integer tagValueToInteger(Map<String, String> tags, String tagKey) {
        final String tagValue = tags.get(tagKey);

        if (tagValue == null) {
            return null;
        }
        Integer result;
        try {
            result = Integer.valueOf(tagValue);
        } catch (NumberFormatException e) {
            log.error("{} tag value is {}, not a valid number", tagKey, tagValue);
            result = null;
        }
        return result;
    }

}
