/*
 * Names the three ways a server can be identified; each is bound to the wire string that Jackson
 * writes for it through the annotated field.
 */
package dcv.sm.model;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;

/**
 * Different types of server identifiers
 */
public enum ServerIdType {

    IP_ADDRESS("Ip"), AGENT_SERVER_ID("Id"), INSTANCE_ID("Host.Aws.Ec2InstanceId");

    @JsonValue
    private final String mValue;

    ServerIdType(String value) {
        this.mValue = value;
    }

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }

    /**
     * Matching ignores case, so "ip" gives IP_ADDRESS. A null or unmatched text throws
     * IllegalArgumentException, and the message lists the accepted strings.
     */
    public static ServerIdType fromString(String text) {
        for (ServerIdType b : ServerIdType.values()) {
            if (b.mValue.equalsIgnoreCase(text)) {
                return b;
            }
        }
        throw new IllegalArgumentException("Unknown ServerIdType with name " + text + ". Available ones: " +
                Arrays.toString(ServerIdType.values()));
    }
}
