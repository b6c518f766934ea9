/*
 * Immutable holder of a server's internal DNS name, read from and written to JSON under the
 * InternalDnsName property.
 */
package dcv.sm.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.ToString;

/**
 * The DNS names of a server.
 */
@ToString
public class DnsNames {
    @JsonProperty("InternalDnsName")
    @Getter
    private final String internalDnsName;

    @JsonCreator
    public DnsNames(@JsonProperty("InternalDnsName") String pInternalDnsName) {
        this.internalDnsName = pInternalDnsName;
    }
}
