/*
 * Immutable record of a session-creation request: it holds the session id, the server id, the
 * session type, the owner and the time of the request. Callers normally build it through
 * newConsole or newVirtual, which stamp the current instant. All five fields are checked once in
 * the constructor and are only read afterwards through the getters.
 */
package dcv.sm.model;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import dcv.sm.js2p.DcvSession;

import java.time.Instant;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok builds equals and hashCode from all five fields, so requestTime counts too: two records
 * for the same session and server made at different instants are not equal.
 */
@ToString @EqualsAndHashCode
public final class InFlightCreateSession {

    private final String mDcvSessionId;
    private final String mDcvServerId;
    private final DcvSession.Type mSessionType;
    private final Instant mRequestTime;
    private final String mDcvSessionOwner;

    /**
     * Each argument is checked before any field is set. A blank string (empty or whitespace only),
     * or a null type or time, throws IllegalArgumentException, so no partly built instance can
     * exist. Tests can pass a fixed requestTime here.
     */
    @VisibleForTesting
    public InFlightCreateSession( final String dcvSessionId
                                , final String dcvServerId
                                , final DcvSession.Type sessionType
                                , final String dcvSessionOwner
                                , final Instant requestTime) {

        Preconditions.checkArgument(StringUtils.isNotBlank(dcvSessionId), "dcvSessionId is blank.");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServerId), "dcvServerId is blank.");
        Preconditions.checkArgument(sessionType != null, "sessionType is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvSessionOwner), "dcvSessionOwner is blank.");
        Preconditions.checkArgument(requestTime != null, "requestTime is null.");

        mDcvSessionId = dcvSessionId;
        mDcvServerId = dcvServerId;
        mSessionType = sessionType;
        mDcvSessionOwner = dcvSessionOwner;
        mRequestTime = requestTime;
    }

    /**
     * Fixes the type to CONSOLE and the request time to Instant.now(). The remaining arguments
     * still go through the constructor's blank checks.
     */
    public static InFlightCreateSession newConsole( final String dcvSessionId
                                                  , final String dcvServerId
                                                  , final String dcvSessionOwner) {

        return new InFlightCreateSession(dcvSessionId, dcvServerId, DcvSession.Type.CONSOLE, dcvSessionOwner, Instant.now());
    }

    /**
     * Same path as newConsole, with the type fixed to VIRTUAL instead.
     */
    public static InFlightCreateSession newVirtual( final String dcvSessionId
                                                  , final String dcvServerId
                                                  , final String dcvSessionOwner) {

        return new InFlightCreateSession(dcvSessionId, dcvServerId, DcvSession.Type.VIRTUAL, dcvSessionOwner, Instant.now());
    }

    public String getDcvServerId() {
        return mDcvServerId;
    }

    public DcvSession.Type getSessionType() {
        return mSessionType;
    }

    public Instant getRequestTime() {
        return mRequestTime;
    }

    public String getDcvSessionId() {
        return mDcvSessionId;
    }

    public String getDcvSessionOwner() {
        return mDcvSessionOwner;
    }
}
