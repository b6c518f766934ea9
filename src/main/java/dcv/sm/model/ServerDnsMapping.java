/*
 * Holds one server's identifier, the kind of that identifier and its DNS names. Jackson builds it
 * through the creator constructor, which throws IllegalArgumentException for a null type, a blank
 * id or null names. The setters skip those checks, so a value set later can still be null or
 * blank.
 */
package dcv.sm.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Model that maps a server with its DNS names.
 */
@ToString
public class ServerDnsMapping {
    @JsonProperty("ServerIdType")
    @Getter
    @Setter
    private ServerIdType serverIdType;

    @JsonProperty("ServerId")
    @Getter
    @Setter
    private String serverId;

    @JsonProperty("DnsNames")
    @Getter
    @Setter
    private DnsNames dnsNames;

    @Getter
    @Setter
    private Long timestamp;


    @JsonCreator
    public ServerDnsMapping(
            @JsonProperty("ServerIdType") ServerIdType pServerIdType,
            @JsonProperty("ServerId") String pServerId,
            @JsonProperty("DnsNames") DnsNames pDnsNames) {
        Preconditions.checkArgument(pServerIdType != null, "serverIdType is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(pServerId), "serverId is blank.");
        Preconditions.checkArgument(pDnsNames != null, "dnsNames is null.");
        this.serverIdType = pServerIdType;
        this.serverId = pServerId;
        this.dnsNames = pDnsNames;
        // Starts at zero rather than null, so getTimestamp returns 0 until the setter is called.
        this.timestamp = 0L;
    }
}
