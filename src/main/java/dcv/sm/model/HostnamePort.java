/*
 * Holds a hostname and an optional positive port, checked at construction and immutable
 * afterwards. Jackson can bind the JSON keys "hostname" and "port" to the constructor, and a
 * missing port becomes null. getPort exposes that null as an empty Optional, and equals and
 * hashCode treat two instances as equal only when both the hostname and the port match.
 */
package dcv.sm.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Model a Hostname and an optional port number.
 */
public class HostnamePort {

    private final String mHostname;
    private final Integer mPort;

    /**
     * Constructor. Port is optional.
     *
     * @param hostname a {@link String} as a hostname.
     * @param port an {@link Integer} as a port number. optional.
     */
    public HostnamePort(
        @JsonProperty(value = "hostname", required = true) String hostname,
        @JsonProperty(value = "port", required = false) Integer port) {

        // Rejects null, empty and whitespace-only hostnames with IllegalArgumentException.
        Preconditions.checkArgument(
            StringUtils.isNotBlank(hostname),
            "hostname is blank."
        );
        // A null port is allowed and means no port; 0 or -1 is rejected. No upper bound is
        // checked, so 70000 passes.
        if (port != null) {
            Preconditions.checkArgument(
                port > 0,
                "port is equal to or less than 0."
            );
        }

        this.mHostname = hostname;
        this.mPort = port;
    }

    public String getHostname() {
        return mHostname;
    }

    /**
     * Wraps the nullable field, so callers get Optional.empty() instead of null when no port was
     * given.
     */
    public Optional<Integer> getPort() {
        return Optional.ofNullable(mPort);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("HostnamePort{");
        sb.append("mHostname='").append(mHostname).append('\'');
        // Prints "null" when the port is absent, for example HostnamePort{mHostname='db',
        // mPort=null}.
        sb.append(", mPort=").append(mPort);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HostnamePort that = (HostnamePort) o;
        // A port of null and a port of 5432 with the same hostname compare as different.
        return Objects.equals(mHostname, that.mHostname)
            && Objects.equals(mPort, that.mPort);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mHostname, mPort);
    }

}
