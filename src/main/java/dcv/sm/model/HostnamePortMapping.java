/*
 * Maps a source HostnamePort to a destination HostnamePort. Jackson reads them from the JSON keys
 * "from" and "to", and both are required. The constructor guarantees both are non-null, and the
 * object is immutable. Equality, the hash code and the string form are built from the two
 * HostnamePort values, so they inherit that class's rules on ports.
 */
package dcv.sm.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * Models a src and destination.
 */
public class HostnamePortMapping {

    private final HostnamePort mSrc;
    private final HostnamePort mDest;

    /**
     * Constructor.
     *
     * @param src a {@link HostnamePort} model for the source hostname.
     * @param dest a {@link HostnamePort} model for the destination hostname.
     */
    public HostnamePortMapping(
        @JsonProperty(value = "from", required = true) HostnamePort src,
        @JsonProperty(value = "to", required = true) HostnamePort dest) {
        // Throws IllegalArgumentException on a null src or dest, so the getters never return null.
        Preconditions.checkArgument(
            src != null,
            "src is null."
        );
        Preconditions.checkArgument(
            dest != null,
            "dest is null."
        );

        this.mSrc = src;
        this.mDest = dest;
    }

    public HostnamePort getSrc() {
        return mSrc;
    }

    public HostnamePort getDest() {
        return mDest;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("HostnamePortMapping{");
        // Nests the HostnamePort strings, for example
        // HostnamePortMapping{mSrc=HostnamePort{mHostname='a', mPort=80},
        // mDest=HostnamePort{mHostname='b', mPort=null}}.
        sb.append("mSrc=").append(mSrc);
        sb.append(", mDest=").append(mDest);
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
        HostnamePortMapping that = (HostnamePortMapping) o;
        // Order matters: a mapping from a to b is not equal to one from b to a, because src and
        // dest are compared separately.
        return Objects.equals(mSrc, that.mSrc)
            && Objects.equals(mDest, that.mDest);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSrc, mDest);
    }

}
