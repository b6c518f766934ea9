/*
 * Holds a DCV server ID together with its DcvHost in an immutable object. The constructor checks
 * both values, so neither is ever missing, and Lombok builds equals, hashCode and toString from
 * the two fields.
 */
package dcv.sm.model;

import com.google.common.base.Preconditions;

import dcv.sm.js2p.DcvHost;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * A DCV Server Host.
 */
@EqualsAndHashCode
@ToString
public class DcvHostHolder {

    private final DcvHost mDcvHost;
    private final String mDcvServerId;

    public DcvHostHolder(
        String dcvServerId,
        DcvHost dcvHost
    ) {
        // isNotBlank rejects null, empty and whitespace-only IDs such as "  ", throwing
        // IllegalArgumentException before any field is set.
        Preconditions.checkArgument(
            StringUtils.isNotBlank(dcvServerId),
            "dcvServerId is blank."
        );
        Preconditions.checkArgument(
            dcvHost != null,
            "host is null."
        );

        this.mDcvServerId = dcvServerId;
        this.mDcvHost = dcvHost;
    }

    public String getDcvServerId() {
        return mDcvServerId;
    }

    public DcvHost getDcvHost() {
        return mDcvHost;
    }
}
