/*
 * Counts the sessions one owner has on one DCV server. The counter is identified by a key that
 * joins the owner and the server id with "$$". For example, owner "u1" and server "s1" give
 * "u1$$s1".
 */
package dcv.sm.model;

import com.google.common.base.Preconditions;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

@ToString
@Getter @Setter @FieldDefaults(level = AccessLevel.PRIVATE)
@EqualsAndHashCode
public class OwnerSessionCounter {

    String owner;
    String dcvServerId;
    Integer sessionCount;

    /**
     * The null check runs before the ">= 0" check, so a null count fails with a clear message
     * instead of a NullPointerException on unboxing. The Lombok-generated setters do not repeat
     * any of these checks.
     */
    public OwnerSessionCounter(final String aOwner, final String aDcvServerId, final Integer aSessionCount) {
        Preconditions.checkArgument(StringUtils.isNotBlank(aOwner), "aOwner is blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(aDcvServerId), "aDcvServerId is blank.");
        Preconditions.checkArgument(aSessionCount != null, "aSessionCount is null.");
        Preconditions.checkArgument(aSessionCount >= 0, "aSessionCount is negative.");
        owner = aOwner;
        dcvServerId = aDcvServerId;
        sessionCount = aSessionCount;
    }

    /**
     * Builds the key straight from the current fields, without buildId's blank checks. A value
     * changed through a setter changes the id as well.
     */
    public String getId() {
        return buildIdWorker(owner, dcvServerId);
    }

    /**
     * Checks the raw inputs and then uses the same joining step as getId. A key built here for
     * "u1" and "s1" therefore equals the id of a counter holding those values.
     */
    public static String buildId(final String owner, final String dcvServerId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(owner), "owner is blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");
        return buildIdWorker(owner, dcvServerId);
    }

    private static String buildIdWorker(final String owner, final String dcvServerId) {
        return owner + "$$" + dcvServerId;
    }
}
