/*
 * Applies an agent's reply to a create-session request to two stores: the pending
 * CreateSessionCustomerRequest, looked up by agent request id, and the DcvSession record. On
 * success, the customer request is marked COMPLETE and the session sent by the agent is written as
 * READY, or as CREATING when substates are enabled and the substate is PENDING_PREPARATION. On
 * failure, the result depends on the request's retry flag. With retries disabled, the stored
 * session is marked DELETED with a reason and the customer request is removed. Otherwise only the
 * agent's error description is stored on the request. Each lookup that finds nothing logs and
 * returns instead of throwing.
 */
package dcv.sm.agent.handlers;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.CreateSessionCustomerRequestDao;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.js2p.CreateSessionResponse;
import dcv.sm.js2p.DcvSession;
import dcv.sm.js2p.DcvSessionBrokerReservedProperties;
import dcv.sm.js2p.Error;
import dcv.sm.model.AgentError;
import dcv.sm.model.CustomerRequestState;
import dcv.sm.model.SessionStateReason;
import dcv.sm.model.createSessions.CreateSessionCustomerRequest;
import dcv.sm.model.createSessions.CreateSessionFailureReason;

import java.time.Instant;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class CreateSessionResponseHandler {

    private final DcvSessionDao mDcvSessionDao;
    private final CreateSessionCustomerRequestDao mCreateSessionCustomerRequestDao;
    /**
     * This value is captured once at construction and then used for every response this handler
     * processes.
     */
    private final boolean mIsDcvSessionSubstatesEnabled;

    @Inject
    public CreateSessionResponseHandler(BrokerConfiguration brokerConfiguration,
            DcvSessionDao dcvSessionDao,
            CreateSessionCustomerRequestDao createSessionCustomerRequestDao) {

        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(dcvSessionDao != null, "dcvSessionDao is null.");
        Preconditions.checkArgument(createSessionCustomerRequestDao != null, "createSessionCustomerRequestDao is null.");

        mDcvSessionDao = dcvSessionDao;
        mCreateSessionCustomerRequestDao = createSessionCustomerRequestDao;
        mIsDcvSessionSubstatesEnabled = brokerConfiguration.isDcvSessionSubstatesEnabled();
    }

    public void handle(CreateSessionResponse response) {
        Preconditions.checkArgument(response != null, "response is null");
        // getSuccess() returns a Boolean object. These checks turn a missing result or a missing
        // flag into IllegalArgumentException before the flag is unboxed below.
        Preconditions.checkArgument(response.getResult() != null, "response.getResult() is null.");
        Preconditions.checkArgument(response.getResult().getSuccess() != null, "response.getResult().getSuccess() is null.");

        String agentRequestId = response.getRequestId();

        if (!response.getResult().getSuccess()) {
            log.info("Create session request {} failed with reason {}.", agentRequestId, response.getResult().getError());
            handleFailure(agentRequestId, response.getResult().getError());
            return;
        }

        log.info("Create session request {} succeeded.", agentRequestId);
        log.debug("Create session request {} succeeded. Created session {}.", agentRequestId, response.getDcvSession());

        handleSuccess(agentRequestId, response.getDcvServerId(), response.getDcvSession());
    }

    private void handleFailure(String agentRequestId, Error error) {
	// Without a request id the customer request cannot be found. In that case neither the session
	// nor the request is changed for this failure.
	if (StringUtils.isBlank(agentRequestId)) {
            log.error("CreateSessionResponse from agent does not have a request id.");
        	return;
	}
        Optional<CreateSessionCustomerRequest> createSessionCustomerRequestOpt = mCreateSessionCustomerRequestDao.get(agentRequestId);
        if (!createSessionCustomerRequestOpt.isPresent()) {
            log.error("CreateSessionCustomerRequest not found for agent requestId {}.", agentRequestId);
            return;
        }
        CreateSessionCustomerRequest createSessionCustomerRequest = createSessionCustomerRequestOpt.get();

        // BooleanUtils.isTrue treats a null flag as false, so a request that never set
        // disableRetryOnFailure takes the retry branch.
        if (BooleanUtils.isTrue(createSessionCustomerRequest.getCreateSessionRequestData().isDisableRetryOnFailure())) {
            handleDcvSessionUpdateOnFailure(createSessionCustomerRequest.getDcvSessionId(), error);
            mCreateSessionCustomerRequestDao.remove(agentRequestId);
            log.info("Removed customer request {} due to: {}.", createSessionCustomerRequest, CreateSessionFailureReason.RETRY_DISABLED);

        //retries are enabled, so the customer request is kept and only the agent error is recorded.
        } else {
            handleAgentErrorUpdate(agentRequestId, error);
        }
    }

    /**
     * Maps the agent's error type to a broker description. DCV_NOT_RUNNING and
     * DCV_VERSION_NOT_SUPPORTED map to fixed texts, and DCV_CLI_ERROR also carries the agent's own
     * description text. Any other type, including a null type, falls through to INTERNAL_ERROR.
     */
    private String getAgentErrorDescription(Error error) {
	// response.getResult().getError() can return null, just return null in this case
	if (error == null) {
		return null;
	}
    	if (error.getErrorType() == Error.ErrorType.DCV_NOT_RUNNING) {
            return AgentError.DCV_NOT_RUNNING.getDescription();
        } else if (error.getErrorType() == Error.ErrorType.DCV_VERSION_NOT_SUPPORTED) {
            return AgentError.DCV_VERSION_NOT_SUPPORTED.getDescription();
        } else if (error.getErrorType() == Error.ErrorType.DCV_CLI_ERROR) {
	    return AgentError.DCV_CLI_ERROR.getDescription(error.getDescription());
        } else {
            return AgentError.INTERNAL_ERROR.getDescription();
        }
    }
 
    private void handleDcvSessionUpdateOnFailure(String dcvSessionId, Error error) {
        if (StringUtils.isBlank(dcvSessionId)) {
            log.warn("Not updating the dcv session because dcvSessionId={} is blank", dcvSessionId);
            return;
        }
        Optional<DcvSession> dcvSessionOpt = mDcvSessionDao.get(dcvSessionId);
        if (dcvSessionOpt.isPresent()) {
            DcvSession dcvSession = dcvSessionOpt.get();

            // Existing broker reserved properties are kept and amended, so fields set earlier
            // survive. A fresh object is created only when the stored session has none.
            DcvSessionBrokerReservedProperties brokerReservedProperties = Optional.ofNullable(dcvSession.getBrokerReservedProperties())
                .orElse(new DcvSessionBrokerReservedProperties());

            // deletedTime is in epoch milliseconds. The state reason wraps the mapped agent error
            // description; when the agent sent no error, that description is null and is passed to
            // CREATE_SESSION_FAILED as null.
            brokerReservedProperties.withDeletedTime(System.currentTimeMillis())
                .withStateReason(SessionStateReason.CREATE_SESSION_FAILED.getDescription(getAgentErrorDescription(error)));

            dcvSession.setState(DcvSession.State.DELETED);
            dcvSession.setBrokerReservedProperties(brokerReservedProperties);

            // The whole session object fetched above is written back with its new state and
            // properties, not just the state field.
            mDcvSessionDao.updateSession(dcvSession);
            log.info("Session id {} set to {} due to create session failure.", dcvSessionId, DcvSession.State.DELETED);
        } else {
            log.warn("Not updating dcv session id {} because it was not found in cache", dcvSessionId);
        }
    }

    private void handleAgentErrorUpdate(String agentRequestId, Error error) {
        Preconditions.checkArgument(agentRequestId != null);

        // With no error there is nothing to record, so the customer request is left unchanged.
        if (error == null) {
            log.warn("No error received from agent for the failed create session request: {}.", agentRequestId);
            return;
        }
        // The DAO returns a long. A value of zero is logged as false, meaning no request was
        // updated for this id.
        long updates = mCreateSessionCustomerRequestDao.updateCreateSessionAgentError(agentRequestId, getAgentErrorDescription(error));
        log.info("Updated create session agent error for agent request id {}: {}.", agentRequestId, updates > 0);
    }

    private void handleDcvSessionUpdateOnSuccess(String dcvServerId, DcvSession dcvSession) {
        // The session here is the agent's copy taken from the response, not one loaded from the
        // DAO. It must carry an id, a type and an owner to be written, and a blank server id also
        // skips the write.
        if (!this.isSessionValid(dcvSession) || StringUtils.isBlank(dcvServerId)) {
            log.info("Not updating the dcv session because either dcvSession={} is invalid or dcvServerId={} is blank.",
                dcvSession, dcvServerId);
            return;
        }
        // Example: with substates enabled and substate PENDING_PREPARATION, the state becomes
        // CREATING and the substate is kept. With substates disabled, or with any other substate,
        // the state becomes READY and the substate is cleared to null.
        if (mIsDcvSessionSubstatesEnabled && dcvSession.getSubstate() == DcvSession.Substate.PENDING_PREPARATION) {
          dcvSession.setState(DcvSession.State.CREATING);
	} else {
          dcvSession.setState(DcvSession.State.READY);
          dcvSession.setSubstate(null);
        }
        // Any broker reserved properties on the agent's session are replaced by a new object
        // holding only the server id and the update time in epoch milliseconds. The failure path,
        // by contrast, amends the existing properties.
        dcvSession.setBrokerReservedProperties(new DcvSessionBrokerReservedProperties()
            .withDcvServerId(dcvServerId)
            .withLastUpdatedTime(System.currentTimeMillis()));

        mDcvSessionDao.updateSession(dcvSession);
        log.info("Dcv session id {} created and updated in cache.", dcvSession.getId());
        log.debug("Dcv session {} created and updated in cache.", dcvSession);
    }

    private void handleCreateSessionCustomerRequestUpdate(String agentRequestId) {
        if (StringUtils.isBlank(agentRequestId)) {
            log.error("CreateSessionResponse from agent does not have a request id.");
            return;
        }
        Optional<CreateSessionCustomerRequest> createSessionCustomerRequestOpt = mCreateSessionCustomerRequestDao.get(agentRequestId);
        if (!createSessionCustomerRequestOpt.isPresent()) {
            log.error("CreateSessionCustomerRequest not found for agent requestId {}.", agentRequestId);
            return;
        }
        CreateSessionCustomerRequest createSessionCustomerRequest = createSessionCustomerRequestOpt.get();

        createSessionCustomerRequest.setState(CustomerRequestState.COMPLETE);
        createSessionCustomerRequest.setCompleteDate(Instant.now());

        mCreateSessionCustomerRequestDao.update(createSessionCustomerRequest);
        log.info("CreateSessionCustomerRequest {} updated to {}.", agentRequestId, CustomerRequestState.COMPLETE);
    }

    /**
     * The customer request is completed first and the session is written second. Each step checks
     * its own input and returns on its own, so a blank request id still lets the session update
     * run, and the reverse also holds.
     */
    private void handleSuccess(String agentRequestId, String dcvServerId, DcvSession dcvSession) {
        handleCreateSessionCustomerRequestUpdate(agentRequestId);
        handleDcvSessionUpdateOnSuccess(dcvServerId, dcvSession);
    }

    /**
     * Requires a non-null session with a non-blank id, a non-blank owner and a set type; no other
     * fields are checked.
     */
    private boolean isSessionValid(DcvSession dcvSession) {
        return dcvSession != null
            && StringUtils.isNotBlank(dcvSession.getId())
            && dcvSession.getType() != null
            && StringUtils.isNotBlank(dcvSession.getOwner());
    }
}
