/*
 * Holds one incoming create-session request together with the bookkeeping kept while it is sent to
 * an agent: attempt count, agent request id, state, failure reason, timestamps, the resulting DCV
 * session id and agent error text. Each tracked value has a plain getter and setter plus a with-
 * variant that assigns the same field and returns this, so an instance can be built in one chained
 * expression. No method validates a value or relates fields to each other, so keeping state,
 * failure reason and dates consistent is left to callers. Until set, object fields are null and
 * the attempt count is 0; no access is synchronized.
 */
package dcv.sm.model.createSessions;

import dcv.sm.model.CustomerRequestState;

import io.swagger.model.CreateSessionRequestData;

import java.time.Instant;

/**
 * Wrapper of the CreateSessionRequestData.
 * <p>
 * It wraps the data with more information around it: status, attempts, dates, etc ...
 */
public class CreateSessionCustomerRequest {

    //==============================================================================
    //          Create Session Related Request Data
    //==============================================================================

    /**
     * The incoming async create session request data.
     */
    private CreateSessionRequestData mCreateSessionRequestData;

    /**
     * The internal customer request Id.
     */
    private String mCustomerRequestId;

    /**
     * The number of sent attempts the customer request related create session request data has been sent.
     */
    private int mNumberOfAttempts;

    //==============================================================================
    //          Transaction Related Information
    //==============================================================================

    /**
     * The agent request ID that is associated with the customer request
     * ID.
     */
    private String mAgentRequestId;

    /**
     * The target DCV server Id, for placed CreateSession requests.
     */
    private String mTargetDcvServerId;

    /**
     * The customer request status.
     */
    private CustomerRequestState mState;

    /**
     * The reason for failing the request.
     */
    private CreateSessionFailureReason mFailureReason;
    
    /**
     * The time that the customer Request data is created.
     */
    private Instant mCreationDate;

    /**
     * The time of the latest Submit to Agent Attempt.
     */
    private Instant mLastSubmitDate;

    /**
     * The time that the Customer request has completed.
     */
    private Instant mCompleteDate;

    /**
     * The time that the Customer request has failed.
     */
    private Instant mFailureDate;
    
    /**
     * The DCV session ID associated with the request.
     */
    private String mDcvSessionId;

    /**
     * The create session agent error.
     */
    private String mCreateSessionAgentError;
    
    /**
     * CreateSessionRequestData getter
     * 
     * @return The CreateSessionRequestData
     */
    public CreateSessionRequestData getCreateSessionRequestData() {
        // Returns the stored reference as is, so changes made through it are seen by every holder
        // of this wrapper.
        return mCreateSessionRequestData;
    }
    
    /**
     * CreateSessionRequestData setter
     * 
     * @param createSessionRequestData
     */
    public void setCreateSessionRequestData(
            CreateSessionRequestData createSessionRequestData) {
        // Replaces the wrapped request; the bookkeeping fields keep their current values and are
        // not reset.
        mCreateSessionRequestData = createSessionRequestData;
    }
    
    /**
     * CreateSessionRequestData setter, fluent api
     * 
     * @param createSessionRequestData
     */
    public CreateSessionCustomerRequest withCreateSessionRequestData(
            CreateSessionRequestData createSessionRequestData) {
        // Assigns the same field as the plain setter; returning this lets calls chain, e.g. new
        // CreateSessionCustomerRequest().withCreateSessionRequestData(d).withNumberOfAttempts(0).
        mCreateSessionRequestData = createSessionRequestData;
        return this;
    }

    /**
     * Internal id of this customer request, separate from the agent request id; null until a
     * setter assigns it.
     */
    public String getCustomerRequestId() {
        return mCustomerRequestId;
    }
    
    public void setCustomerRequestId(String customerRequestId) {
        mCustomerRequestId = customerRequestId;
    }
    
    /**
     * Fluent form of the customer request id setter; it returns the same instance, not a copy.
     */
    public CreateSessionCustomerRequest withCustomerRequestId(
            String customerRequestId) {
        mCustomerRequestId = customerRequestId;
        return this;
    }
    
    /**
     * Reads 0 for a new instance, since an int field defaults to zero until set.
     */
    public int getNumberOfAttempts() {
        return mNumberOfAttempts;
    }
    
    /**
     * Stores the given count as is, with no range check, so callers must apply any increment
     * themselves, e.g. passing getNumberOfAttempts() + 1.
     */
    public void setNumberOfAttempts(int numberOfAttempts) {
        mNumberOfAttempts = numberOfAttempts;
    }
    
    public CreateSessionCustomerRequest withNumberOfAttempts(int numberOfAttempts) {
        mNumberOfAttempts = numberOfAttempts;
        return this;
    }
    
    /**
     * Agent request id that is paired with the customer request id; null until one is assigned.
     */
    public String getAgentRequestId() {
        return mAgentRequestId;
    }
    
    public void setAgentRequestId(String agentRequestId) {
        mAgentRequestId = agentRequestId;
    }
    
    public CreateSessionCustomerRequest withAgentRequestId(String agentRequestId) {
        mAgentRequestId = agentRequestId;
        return this;
    }
    
    /**
     * May be null when no state has been assigned yet, so callers that switch on it need a null
     * check first.
     */
    public CustomerRequestState getState() {
        return mState;
    }
    
    public void setState(CustomerRequestState state) {
        mState = state;
    }
    
    public CreateSessionCustomerRequest withState(CustomerRequestState state) {
        mState = state;
        return this;
    }
    
    /**
     * Meaningful only once the request has failed; it is not cleared when the state is changed.
     */
    public CreateSessionFailureReason getFailureReason() {
        return mFailureReason;
    }
    
    public void setFailureReason(
            CreateSessionFailureReason failureReason) {
        mFailureReason = failureReason;
    }
    
    public CreateSessionCustomerRequest withFailureReason(
            CreateSessionFailureReason failureReason) {
        mFailureReason = failureReason;
        return this;
    }
    
    /**
     * Creation time as set by the caller; nothing here fills it in automatically.
     */
    public Instant getCreationDate() {
        return mCreationDate;
    }
    
    public void setCreationDate(Instant creationDate) {
        mCreationDate = creationDate;
    }
    
    public CreateSessionCustomerRequest withCreationDate(Instant creationDate) {
        mCreationDate = creationDate;
        return this;
    }
    
    /**
     * Holds only the latest submit time, since each set overwrites the previous one.
     */
    public Instant getLastSubmitDate() {
        return mLastSubmitDate;
    }
    
    public void setLastSubmitDate(Instant lastSubmitDate) {
        mLastSubmitDate = lastSubmitDate;
    }
    
    public CreateSessionCustomerRequest withLastSubmitDate(Instant lastSubmitDate) {
        mLastSubmitDate = lastSubmitDate;
        return this;
    }
    
    /**
     * DCV session id tied to the request, null until a caller sets it.
     */
    public String getDcvSessionId() {
        return mDcvSessionId;
    }
    
    public void setDcvSessionId(String dcvSessionId) {
        mDcvSessionId = dcvSessionId;
    }
    
    public CreateSessionCustomerRequest withDcvSessionId(String dcvSessionId) {
        mDcvSessionId = dcvSessionId;
        return this;
    }

    /**
     * Builds a one-line description of the request for logs and debugging.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("CreateSessionCustomerRequest{");
        sb.append("mCreateSessionRequestData=").append(mCreateSessionRequestData);
        // String fields are wrapped in single quotes and a null prints as 'null', e.g. id r1 gives
        // mCustomerRequestId='r1'.
        sb.append(", mCustomerRequestId='").append(mCustomerRequestId).append('\'');
        // Numbers and enum or date values are appended without quotes, e.g. mNumberOfAttempts=2.
        sb.append(", mNumberOfAttempts=").append(mNumberOfAttempts);
        sb.append(", mAgentRequestId='").append(mAgentRequestId).append('\'');
        sb.append(", mTargetDcvServerId='").append(mTargetDcvServerId).append('\'');
        sb.append(", mState=").append(mState);
        sb.append(", mFailureReason=").append(mFailureReason);
        sb.append(", mLastSubmitDate=").append(mLastSubmitDate);
        sb.append(", mCompleteDate=").append(mCompleteDate);
        sb.append(", mFailureDate=").append(mFailureDate);
        sb.append(", mDcvSessionId='").append(mDcvSessionId).append('\'');
        sb.append(", mCreateSessionAgentError='").append(mCreateSessionAgentError).append('\'');
        sb.append('}');
        return sb.toString();
    }
    
    /**
     * Completion time, null until set; it is kept apart from the failure time.
     */
    public Instant getCompleteDate() {
        return mCompleteDate;
    }
    
    public void setCompleteDate(Instant completeDate) {
        mCompleteDate = completeDate;
    }
    
    public CreateSessionCustomerRequest withCompleteDate(Instant completeDate) {
        mCompleteDate = completeDate;
        return this;
    }
    
    /**
     * Failure time, null until set; setting it does not touch the state or the failure reason.
     */
    public Instant getFailureDate() {
        return mFailureDate;
    }
    
    public void setFailureDate(Instant failureDate) {
        mFailureDate = failureDate;
    }
    
    public CreateSessionCustomerRequest withFailureDate(Instant failureDate) {
        mFailureDate = failureDate;
        return this;
    }

    /**
     * Error text stored as a plain string and not parsed here.
     */
    public String getCreateSessionAgentError() {
        return mCreateSessionAgentError;
    }

    public void setCreateSessionAgentError(String createSessionAgentError) {
        mCreateSessionAgentError = createSessionAgentError;
    }

    public CreateSessionCustomerRequest withCreateSessionAgentError(String createSessionAgentError) {
        mCreateSessionAgentError = createSessionAgentError;
        return this;
    }
}
