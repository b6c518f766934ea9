/*
 * Sweeps the delete-session customer requests read through the request DAO, sorting each one by
 * its state, its age and the state of its target session. Each request is marked COMPLETE, marked
 * FAILED, queued for retry, queued for removal, or skipped for this pass. Removals are sent as one
 * batch after the loop, and only then are the queued retries handed to the session business
 * object. When a request is failed, handleFailure also moves a still-existing session to UNKNOWN
 * or READY, using the staleness test in shouldMoveSessionToUnknown.
 */
package dcv.sm.sweeper;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import dcv.sm.BrokerConfiguration;
import dcv.sm.business.DcvSessionBusinessObject;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.dao.DeleteSessionCustomerRequestDao;
import dcv.sm.js2p.DcvSession;
import dcv.sm.metrics.BrokerAPI;
import dcv.sm.model.CustomerRequestState;
import dcv.sm.model.deleteSessions.DeleteSessionCustomerRequest;
import dcv.sm.model.deleteSessions.DeleteSessionFailureReason;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * This class implements a Sweeper that is responsible for processing the {@link DeleteSessionCustomerRequest}.
 *
 * <ul>
 * <li>Requests not IN_PROGRESS are removed.</li>
 * <li>Requests IN_PROGRESS whose session is already DELETED are marked as COMPLETE.</li>
 * <li>Requests IN_PROGRESS whose session is DELETING, READY or UNKNOWN are retried, or marked as FAILED once the
 * maximum number of attempts is reached.</li>
 * <li>Any other request IN_PROGRESS is marked as FAILED.</li>
 * </ul>
 */
@Slf4j
public class DeleteSessionCustomerRequestSweeper implements Sweeper {

    /**
     * The request DAO does the initial read, each COMPLETE or FAILED update, and the batch
     * removal.
     */
    private final DeleteSessionCustomerRequestDao mDeleteSessionCustomerRequestDaoDistributed;
    private final DcvSessionDao mDcvSessionDao;
    private final BrokerConfiguration mBrokerConfiguration;
    private final DcvServerDao mDcvServerDao;
    private final DcvSessionBusinessObject mDcvSessionBusinessObject;

    /**
     * Each dependency is checked with checkArgument, so a null argument throws
     * IllegalArgumentException before any field is set.
     */
    @Inject
    public DeleteSessionCustomerRequestSweeper(DeleteSessionCustomerRequestDao deleteSessionCustomerRequestDaoDistributed,
                                               BrokerConfiguration brokerConfiguration,
                                               DcvSessionDao dcvSessionDao,
                                               DcvServerDao dcvServerDao,
                                               DcvSessionBusinessObject dcvSessionBusinessObject) {
        Preconditions.checkArgument(deleteSessionCustomerRequestDaoDistributed != null, "deleteSessionCustomerRequestDaoDistributed is null");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null");
        Preconditions.checkArgument(dcvSessionDao != null, "DcvSessionDao is null");
        Preconditions.checkArgument(dcvServerDao != null, "dcvServerDao is null");
        Preconditions.checkArgument(dcvSessionBusinessObject != null, "dcvSessionBusinessObject is null");

        mDeleteSessionCustomerRequestDaoDistributed = deleteSessionCustomerRequestDaoDistributed;
        mBrokerConfiguration = brokerConfiguration;
        mDcvSessionDao = dcvSessionDao;
        mDcvServerDao = dcvServerDao;
        mDcvSessionBusinessObject = dcvSessionBusinessObject;
    }

    @Override
    public void sweep() {
        log.info("Starting to sweep.");

        Collection<DeleteSessionCustomerRequest> customerRequests = mDeleteSessionCustomerRequestDaoDistributed.getAllNodeLocal();
        // Ids go into a set, so duplicates collapse, and removal waits until the loop ends so the
        // DAO gets one removeByKeys call.
        Set<String> requestsToBeRemoved = new HashSet<>();
        // Retries are collected and started only after the loop and the removals have finished.
        List<DeleteSessionCustomerRequest> requestsToRetry = new ArrayList<>(customerRequests.size());

        for (DeleteSessionCustomerRequest request : customerRequests) {
            if (!CustomerRequestState.IN_PROGRESS.equals(request.getState())) {
                log.info("Request {} is not IN_PROGRESS, skipping.", request.getAgentRequestId());
                log.debug("Request {} is not IN_PROGRESS, skipping. {}.", request.getAgentRequestId(), request);
                // Requests set to COMPLETE or FAILED later in this loop are not added here; a
                // later sweep sees them as not IN_PROGRESS and removes them then.
                requestsToBeRemoved.add(request.getAgentRequestId());
                continue;
            }

            // Reaching the timeout exactly still counts as too recent: with a 60 s timeout, a
            // request submitted 60 s ago compares equal (0) and is skipped, while one submitted 61
            // s ago goes on. A last submit date in the future gives a negative duration and is
            // also skipped.
            if (Duration.between(request.getLastSubmitDate(), Instant.now()).compareTo(mBrokerConfiguration.getTimeoutBeforeRetryingDeleteApiRequest()) <= 0) {
                log.info("Agent Request id {} is too recent for retry, skipping.", request.getAgentRequestId());
                log.debug("Agent Request id {} is too recent for retry, skipping. Request {}", request.getAgentRequestId(), request);
                continue;
            }

            // A session id with no stored session gives an empty Optional, and the request then
            // fails in the state check below.
            Optional<DcvSession> dcvSessionOpt = getDcvSession(request.getDeleteSessionRequestData().getSessionId());
            // Session already deleted: put the request to complete
            if (dcvSessionOpt.isPresent() && DcvSession.State.DELETED == dcvSessionOpt.get().getState()) {
                log.info("Session {} is already in DELETED state, putting request {} to COMPLETE", dcvSessionOpt.get().getId(), request.getAgentRequestId());
                log.debug("Session {} is already in DELETED state, putting request {} to COMPLETE", dcvSessionOpt.get(), request);
                // Only the request is updated here; the session is already DELETED and is not
                // written.
                request.setState(CustomerRequestState.COMPLETE);
                request.setCompleteDate(Instant.now());
                mDeleteSessionCustomerRequestDaoDistributed.update(request);
                continue;
            }

            // An absent session fails here, and handleFailure then leaves session state alone
            // because there is nothing to update.
            if (!dcvSessionOpt.isPresent() || ((DcvSession.State.DELETING != dcvSessionOpt.get().getState()) && (DcvSession.State.READY != dcvSessionOpt.get().getState()) && (DcvSession.State.UNKNOWN != dcvSessionOpt.get().getState()))) {
                // Not in deleting, ready or unknown state: we fail the current session request
                log.info("Session id {} for request {} is neither in deleting nor ready nor unknown state, moving to FAILED.",
                        request.getDeleteSessionRequestData().getSessionId(), request);
                log.debug("Session id {} for request {} is neither in deleting nor ready nor unknown state, moving to FAILED. Session is {}",
                        request.getDeleteSessionRequestData().getSessionId(), request, dcvSessionOpt);
                handleFailure(request, DeleteSessionFailureReason.SESSION_NOT_IN_DELETING_READY_UNKNOWN_STATE, dcvSessionOpt);
                continue;
            }

            // The limit is exceeded only when attempts are strictly greater: with a maximum of 3,
            // a request at 3 attempts is still retried and one at 4 fails. The state check comes
            // first, so a session in a wrong state fails with that reason even after too many
            // attempts.
            if (request.getNumberOfAttempts() > mBrokerConfiguration.getApiRetryMaximumAttempts(BrokerAPI.DELETE_SESSION)) {
                log.info("Request {} has reached the maximum number of attempts [{}], moving to FAILED.", request, mBrokerConfiguration.getApiRetryMaximumAttempts(BrokerAPI.DELETE_SESSION));
                handleFailure(request, DeleteSessionFailureReason.MAX_RETRY_REACHED, dcvSessionOpt);
                continue;
            }

            requestsToRetry.add(request);
        }

        // An empty set skips the DAO call entirely.
        if (!requestsToBeRemoved.isEmpty()) {
            mDeleteSessionCustomerRequestDaoDistributed.removeByKeys(requestsToBeRemoved);
            log.info("Removed {} requests.", requestsToBeRemoved.size());
        }

        // Requests are retried in the order they were read.
        requestsToRetry.forEach(this::handleRetryDeleteSession);

        log.info("Sweep completed.");
    }

    private Optional<DcvSession> getDcvSession(final String dcvSessionId) {
        // A single id is looked up through the batch getByKeys call, and only the first returned
        // element is used.
        Collection<DcvSession> dcvSessions = mDcvSessionDao.getByKeys(ImmutableSet.of(dcvSessionId));
        if (dcvSessions.isEmpty()) {
            // The session was not found
            return Optional.empty();
        }
        // ofNullable turns a null element in the result into an empty Optional, not a
        // NullPointerException.
        return Optional.ofNullable(dcvSessions.iterator().next());
    }

    private void handleRetryDeleteSession(DeleteSessionCustomerRequest request) {
        log.info("Request {} must be retried.", request);
        mDcvSessionBusinessObject.retryDeleteSession(request);
    }

    /**
     * The request is stored as FAILED before any session update, so if a session update throws,
     * the request stays FAILED. Session decisions use the snapshot read earlier in this sweep, not
     * a fresh read.
     */
    private void handleFailure(DeleteSessionCustomerRequest request, DeleteSessionFailureReason reason, Optional<DcvSession> dcvSessionOpt) {
        request.setState(CustomerRequestState.FAILED);
        request.setFailureReason(reason);
        request.setFailureDate(Instant.now());
        mDeleteSessionCustomerRequestDaoDistributed.update(request);
        log.info("Update state to {} for customer request {}.", CustomerRequestState.FAILED, request);

        // If the session still exists, move it to UNKNOWN when stale, otherwise back to READY unless already UNKNOWN
        if (dcvSessionOpt.isPresent()) {
            DcvSession dcvSession = dcvSessionOpt.get();
            // Example with unknownSessionDuration of 5 minutes: a READY session last updated 10
            // minutes ago is moved to UNKNOWN, while one updated 2 minutes ago falls through and
            // is set to READY.
            if (shouldMoveSessionToUnknown(dcvSession)) {
                mDcvSessionDao.updateSessionState(dcvSession.getId(), DcvSession.State.UNKNOWN);
                log.info("Session id {} set to {} due to delete session failure.", dcvSession.getId(), DcvSession.State.UNKNOWN);
            } else if (!DcvSession.State.UNKNOWN.equals(dcvSession.getState())) {
                mDcvSessionDao.updateSessionState(dcvSession.getId(), DcvSession.State.READY);
                log.info("Session id {} set to {} due to delete session failure.", dcvSession.getId(), DcvSession.State.READY);
            } else {
                log.info("Delete session failed for session id {}, leaving status to UNKNOWN", dcvSession.getId());
            }
        }
    }

    // Sessions already DELETED or UNKNOWN are never moved to UNKNOWN.
    // Other sessions are moved when they have no last update time or have not been
    // updated for longer than `unknownSessionDuration`.
    private boolean shouldMoveSessionToUnknown(DcvSession dcvSession) {
        if (DcvSession.State.DELETED.equals(dcvSession.getState())
                || DcvSession.State.UNKNOWN.equals(dcvSession.getState())) {
            return false;
        }

        if (dcvSession.getBrokerReservedProperties() == null || dcvSession.getBrokerReservedProperties().getLastUpdatedTime() == null) {
            return true;
        }
        // The last updated time is read as epoch milliseconds.
        Instant dcvSessionLastUpdate = Instant.ofEpochMilli(dcvSession.getBrokerReservedProperties().getLastUpdatedTime());
        // The session is moved only when the elapsed time is strictly longer than the duration.
        // For example, a 5-minute duration minus exactly 5 minutes elapsed is zero, which is not
        // negative, so the session is not moved.
        return mBrokerConfiguration.getUnknownSessionDuration().minus(Duration.between(dcvSessionLastUpdate, Instant.now())).isNegative();
    }

}
