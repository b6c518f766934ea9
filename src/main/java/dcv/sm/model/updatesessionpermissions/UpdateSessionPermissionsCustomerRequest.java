/*
 * Carries the mutable state of one update-session-permissions request: the request payload,
 * customer and agent request ids, the target DCV server id, an attempt counter, a lifecycle state,
 * three timestamps and a failure reason. Lombok generates a getter and setter for each field, and
 * each with-method assigns one field and returns the same instance, so setup can be chained. No
 * method checks its input or keeps the fields consistent with the state, so nulls and any other
 * values are stored as given. toString lists every field for logging.
 */
package dcv.sm.model.updatesessionpermissions;

import dcv.sm.model.CustomerRequestState;

import io.swagger.model.UpdateSessionPermissionsRequestData;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

public class UpdateSessionPermissionsCustomerRequest {
    @Getter @Setter
    private UpdateSessionPermissionsRequestData updateSessionPermissionsRequestData;

    @Getter @Setter
    private String customerRequestId;

    /**
     * Defaults to 0 on a fresh instance; because it is a primitive, it can never be null, unlike
     * the other fields.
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
    private Instant lastSubmitDate;

    @Getter @Setter
    private Instant completeDate;

    @Getter @Setter
    private Instant failureDate;

    /**
     * Set only through the setter or withFailureReason; changing the state does not clear it.
     */
    @Getter @Setter
    private UpdateSessionPermissionsFailureReason failureReason;

    /**
     * Stores the payload by reference, so later changes to that object show through this request.
     */
    public UpdateSessionPermissionsCustomerRequest withUpdateSessionPermissionsRequestData(final UpdateSessionPermissionsRequestData updateSessionPermissionsRequestData) {
        this.updateSessionPermissionsRequestData = updateSessionPermissionsRequestData;
        return this;
    }

    public UpdateSessionPermissionsCustomerRequest withCustomerRequestId(final String customerRequestId) {
        this.customerRequestId = customerRequestId;
        return this;
    }

    public UpdateSessionPermissionsCustomerRequest withNumberOfAttempts(final int numberOfAttempts) {
        this.numberOfAttempts = numberOfAttempts;
        return this;
    }

    public UpdateSessionPermissionsCustomerRequest withTargetDcvServerId(final String targetDcvServerId) {
        this.targetDcvServerId = targetDcvServerId;
        return this;
    }

    public UpdateSessionPermissionsCustomerRequest withAgentRequestId(final String agentRequestId) {
        this.agentRequestId = agentRequestId;
        return this;
    }

    public UpdateSessionPermissionsCustomerRequest withState(final CustomerRequestState state) {
        this.state = state;
        return this;
    }

    public UpdateSessionPermissionsCustomerRequest withLastSubmitDate(final Instant lastSubmitDate) {
        this.lastSubmitDate = lastSubmitDate;
        return this;
    }

    public UpdateSessionPermissionsCustomerRequest withCompleteDate(final Instant completeDate) {
        this.completeDate = completeDate;
        return this;
    }

    public UpdateSessionPermissionsCustomerRequest withFailureDate(final Instant failureDate) {
        this.failureDate = failureDate;
        return this;
    }

    public UpdateSessionPermissionsCustomerRequest withFailureReason(final UpdateSessionPermissionsFailureReason failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    @Override
    public String toString() {
        // Puts the three String ids in single quotes and prints the payload, state, timestamps and
        // failure reason through their own toString, with null fields shown as null.
        final StringBuffer sb = new StringBuffer("DeleteSessionCustomerRequest{");
        sb.append("mUpdateSessionPermissionsRequestData=").append(updateSessionPermissionsRequestData);
        sb.append(", mCustomerRequestId='").append(customerRequestId).append('\'');
        sb.append(", mNumberOfAttempts=").append(numberOfAttempts);
        sb.append(", mAgentRequestId='").append(agentRequestId).append('\'');
        sb.append(", mTargetDcvServerId='").append(targetDcvServerId).append('\'');
        sb.append(", mState=").append(state);
        sb.append(", mLastSubmitDate=").append(lastSubmitDate);
        sb.append(", mCompleteDate=").append(completeDate);
        sb.append(", mFailureDate=").append(failureDate);
        sb.append(", mFailureReason=").append(failureReason);
        sb.append('}');
        return sb.toString();
    }
}
