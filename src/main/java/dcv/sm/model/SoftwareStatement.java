/*
 * Describes a client's software statement: its id, the client's name and version, whether it is
 * active and when it was issued. An instance can start empty, from five values, or as a copy of
 * another statement. equals, hashCode and toString all cover the same five fields, so two
 * statements with matching values act as one key in sets and maps.
 */
package dcv.sm.model;

import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Objects;

public class SoftwareStatement {
    /**
     * Client software version.
     */
    private String mClientVersion;
    /**
     * Client software name.
     */
    private String mClientName;
    /**
     * Software statement id.
     */
    private String mId;
    /**
     * true if the client's software statement is active, false otherwise.
     */
    private Boolean mActive;
    /**
     * The time of the client's software statement issuance.
     */
    private Instant mIssuedAt;

    public SoftwareStatement() {
    }

    /**
     * Takes the client name before the version, the reverse of the field order. The active flag is
     * a primitive, so a statement built here never has a null active value.
     */
    public SoftwareStatement(String clientName, String clientVersion, String id, boolean active, Instant issuedAt) {
        this.mClientVersion = clientVersion;
        this.mClientName = clientName;
        this.mId = id;
        this.mActive = active;
        this.mIssuedAt = issuedAt;
    }

    /**
     * Copies all fields of softwareStatement.
     *
     * @param softwareStatement the statement to copy
     */
    public SoftwareStatement(SoftwareStatement softwareStatement) {
        // Copying references is enough because String, Boolean and Instant are immutable. Later
        // setter calls on the source replace its fields and leave the copy unchanged.
        Preconditions.checkArgument(softwareStatement != null,
                "softwareStatement is null.");
        this.mClientName = softwareStatement.mClientName;
        this.mClientVersion = softwareStatement.mClientVersion;
        this.mId = softwareStatement.mId;
        this.mIssuedAt = softwareStatement.mIssuedAt;
        this.mActive = softwareStatement.mActive;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * Returns the boxed value, which is null after the no-argument constructor; using it directly
     * in a condition would then throw NullPointerException on unboxing.
     */
    public Boolean isActive() {
        return mActive;
    }

    public void setActive(Boolean active) {
        mActive = active;
    }

    public Instant getIssuedAt() {
        return mIssuedAt;
    }

    public void setIssuedAt(Instant issuedAt) {
        mIssuedAt = issuedAt;
    }

    public String getClientVersion() {
        return mClientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.mClientVersion = clientVersion;
    }

    public String getClientName() {
        return mClientName;
    }

    public void setClientName(String clientName) {
        this.mClientName = clientName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes rather than using instanceof, so a subclass instance never equals
        // a plain SoftwareStatement.
        if (o == null || getClass() != o.getClass()) return false;
        SoftwareStatement that = (SoftwareStatement) o;
        return Objects.equals(mClientVersion, that.mClientVersion) &&
                Objects.equals(mClientName, that.mClientName) &&
                Objects.equals(mId, that.mId) &&
                Objects.equals(mActive, that.mActive) &&
                Objects.equals(mIssuedAt, that.mIssuedAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mClientVersion, mClientName, mId, mActive, mIssuedAt);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SoftwareStatement{");

        sb.append("clientVersion='").append(mClientVersion).append('\'');
        sb.append(", clientName='").append(mClientName).append('\'');
        sb.append(", id='").append(mId).append('\'');
        sb.append(", active=").append(mActive);
        sb.append(", issuedAt=").append(mIssuedAt);
        sb.append('}');
        return sb.toString();
    }
}
