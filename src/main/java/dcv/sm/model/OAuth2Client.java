/*
 * Holds one OAuth2 client's name, id, hashed and clear passwords, active flag and registration
 * metadata as a mutable bean. Jackson builds it through the no-argument constructor and setters,
 * while code builds it with the field constructors or copies it with the copy constructor. Lombok
 * generates equals and hashCode over every field and a toString that leaves out both passwords.
 * The clear password getter is marked so Jackson skips that property.
 */
package dcv.sm.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString @EqualsAndHashCode
public class OAuth2Client {

    private String mName;
    private String mId;
    /**
     * Both password fields are kept out of the generated toString text, but equals and hashCode
     * still compare them.
     */
    @ToString.Exclude
    private String mHashedPassword;
    @ToString.Exclude
    private String mClearPassword;
    private boolean mActive;
    private String mSoftwareStatement;
    private String mDcvServerId;
    private Long mCreationTimestamp;
    private Long mLastTokenTimestamp;

    public OAuth2Client() {
        //needed for Jackson
    }

    public OAuth2Client(final OAuth2Client aClient) {
        // Because this(...) must come first, the null check is wrapped around each argument read;
        // the first check(aClient) throws IllegalArgumentException before any field of a null
        // client is touched.
        this( check(aClient).mName
            , check(aClient).mId
            , check(aClient).mHashedPassword
            , check(aClient).mClearPassword
            , check(aClient).mActive);

        // These four fields are not taken by the delegated constructor, so they are copied here
        // after it returns.
        mSoftwareStatement = aClient.mSoftwareStatement;
        mDcvServerId = aClient.mDcvServerId;
        mCreationTimestamp = aClient.mCreationTimestamp;
        mLastTokenTimestamp = aClient.mLastTokenTimestamp;
    }

    private static OAuth2Client check(final OAuth2Client aClient) {

        Preconditions.checkArgument(aClient != null, "aClient is null.");
        return aClient;
    }

    public OAuth2Client( final String name
                       , final String id
                       , final String hashedPassword
                       , final String clearPassword
                       , final boolean active) {

        mName = name;
        mId = id;
        mHashedPassword = hashedPassword;
        mClearPassword = clearPassword;
        mActive = active;
    }

    /**
     * Defaults the client to active, so new OAuth2Client(n, i, h, c) equals the five-argument form
     * with true.
     */
    public OAuth2Client( final String name
                       , final String id
                       , final String hashedPassword
                       , final String clearPassword) {

        this(name, id, hashedPassword, clearPassword, true);
    }

    public String getName() {
        return mName;
    }

    public String getId() {
        return mId;
    }

    public String getHashedPassword() {
        return mHashedPassword;
    }

    @JsonIgnore
    public String getClearPassword() {
        return mClearPassword;
    }

    public void setName(final String name) {
        mName = name;
    }

    public void setId(final String id) {
        mId = id;
    }

    public void setHashedPassword(final String password) {
        mHashedPassword = password;
    }

    public void setClearPassword(final String clearPassword) {
        mClearPassword = clearPassword;
    }

    public void setActive(final boolean active) {
        mActive = active;
    }

    public boolean isActive() {
        return mActive;
    }

    public String getSoftwareStatement() {
        return mSoftwareStatement;
    }

    public void setSoftwareStatement(String softwareStatement) {
        mSoftwareStatement = softwareStatement;
    }

    public String getDcvServerId() {
        return mDcvServerId;
    }

    public void setDcvServerId(String dcvServerId) {
        mDcvServerId = dcvServerId;
    }

    public Long getCreationTimestamp() {
        return mCreationTimestamp;
    }

    public void setCreationTimestamp(Long creationTimestamp) {
        mCreationTimestamp = creationTimestamp;
    }

    public Long getLastTokenTimestamp() {
        return mLastTokenTimestamp;
    }

    public void setLastTokenTimestamp(Long lastTokenTimestamp) {
        mLastTokenTimestamp = lastTokenTimestamp;
    }
}
