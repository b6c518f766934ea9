/*
 * Carries the mutable state of one delete-session request: the request payload, its customer and
 * agent request ids, the target DCV server id, an attempt counter, a lifecycle state, a failure
 * reason and three timestamps. Every field has a Lombok getter and setter plus a matching
 * with-method that assigns the field and returns the same instance, so a request can be built in
 * one chained expression. No method validates its input or ties fields together, so any value,
 * null included, is stored as given. toString renders all fields for log output.
 */
package dcv.sm.model.deleteSessions;

import dcv.sm.model.CustomerRequestState;

import io.swagger.model.DeleteSessionRequestData;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

public class DeleteSessionCustomerRequest {
    @Getter @Setter
    private DeleteSessionRequestData deleteSessionRequestData;

    @Getter @Setter
    private String customerRequestId;

    /**
     * Starts at 0 on a new instance, since an int field cannot be null; callers set or raise it
     * through the setter or withNumberOfAttempts.
     */
    @Getter @Setter
    private int numberOfAttempts;

    @Getter @Setter
    private String agentRequestId;

    @Getter @Setter
    private String targetDcvServerId;

    @Getter @Setter
    private CustomerRequestState state;

    @Getter @Setter
    private DeleteSessionFailureReason failureReason;

    @Getter @Setter
    private Instant lastSubmitDate;

    @Getter @Setter
    private Instant completeDate;

    @Getter @Setter
    private Instant failureDate;

    /**
     * Each with-method changes this object rather than building a new one, so every reference to
     * the instance sees the change.
     */
    public DeleteSessionCustomerRequest withDeleteSessionRequestData(final DeleteSessionRequestData deleteSessionRequestData) {
        this.deleteSessionRequestData = deleteSessionRequestData;
        return this;
    }

    public DeleteSessionCustomerRequest withCustomerRequestId(final String customerRequestId) {
        this.customerRequestId = customerRequestId;
        return this;
    }

    public DeleteSessionCustomerRequest withNumberOfAttempts(final int numberOfAttempts) {
        this.numberOfAttempts = numberOfAttempts;
        return this;
    }

    public DeleteSessionCustomerRequest withAgentRequestId(final String agentRequestId) {
        this.agentRequestId = agentRequestId;
        return this;
    }

    public DeleteSessionCustomerRequest withTargetDcvServerId(final String targetDcvServerId) {
        this.targetDcvServerId = targetDcvServerId;
        return this;
    }

    public DeleteSessionCustomerRequest withState(final CustomerRequestState state) {
        this.state = state;
        return this;
    }

    public DeleteSessionCustomerRequest withFailureReason(final DeleteSessionFailureReason failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    public DeleteSessionCustomerRequest withLastSubmitDate(final Instant lastSubmitDate) {
        this.lastSubmitDate = lastSubmitDate;
        return this;
    }

    public DeleteSessionCustomerRequest withCompleteDate(final Instant completeDate) {
        this.completeDate = completeDate;
        return this;
    }

    public DeleteSessionCustomerRequest withFailureDate(final Instant failureDate) {
        this.failureDate = failureDate;
        return this;
    }

    @Override
    public String toString() {
        // String ids are wrapped in single quotes, while the payload, enums and Instants print
        // through their own toString and null fields appear as the text null; for example, a
        // request with id r1 and no agent id prints mCustomerRequestId='r1' and
        // mAgentRequestId='null'.
        final StringBuffer sb = new StringBuffer("DeleteSessionCustomerRequest{");
        sb.append("mDeleteSessionRequestData=").append(deleteSessionRequestData);
        sb.append(", mCustomerRequestId='").append(customerRequestId).append('\'');
        sb.append(", mNumberOfAttempts=").append(numberOfAttempts);
        sb.append(", mAgentRequestId='").append(agentRequestId).append('\'');
        sb.append(", mTargetDcvServerId='").append(targetDcvServerId).append('\'');
        sb.append(", mState=").append(state);
        sb.append(", mFailureReason=").append(failureReason);
        sb.append(", mLastSubmitDate=").append(lastSubmitDate);
        sb.append(", mCompleteDate=").append(completeDate);
        sb.append(", mFailureDate=").append(failureDate);
        sb.append('}');
        return sb.toString();
    }
}
