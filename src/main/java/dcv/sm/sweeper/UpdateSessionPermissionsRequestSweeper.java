/*
 * Reconciles stored update-session-permissions requests on each sweep. It reads the requests from
 * getAllNodeLocal and sorts each one: requests no longer IN_PROGRESS are collected for one batched
 * removal, requests submitted within the configured retry timeout are left untouched, requests
 * past the attempt limit are marked FAILED and written back, and the rest are queued. The removal
 * runs before the queued requests are handed to DcvSessionBusinessObject for retry. No state is
 * kept between sweeps; everything lives in the stored requests.
 */
package dcv.sm.sweeper;

import static com.google.common.base.Preconditions.checkArgument;
import static dcv.sm.model.CustomerRequestState.FAILED;
import static dcv.sm.model.CustomerRequestState.IN_PROGRESS;
import static dcv.sm.model.updatesessionpermissions.UpdateSessionPermissionsFailureReason.MAX_RETRY_REACHED;

import dcv.sm.BrokerConfiguration;
import dcv.sm.business.DcvSessionBusinessObject;
import dcv.sm.dao.UpdateSessionPermissionsCustomerRequestDao;
import dcv.sm.metrics.BrokerAPI;
import dcv.sm.model.updatesessionpermissions.UpdateSessionPermissionsCustomerRequest;
import dcv.sm.model.updatesessionpermissions.UpdateSessionPermissionsFailureReason;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * Sweeper that removes finished requests, fails exhausted ones and retries stale ones.
 */
@Slf4j
public class UpdateSessionPermissionsRequestSweeper implements Sweeper {

    /**
     * Source of the requests and target of removals and FAILED updates.
     */
    private final UpdateSessionPermissionsCustomerRequestDao mUpdateSessionPermissionsCustomerRequestDao;
    private final BrokerConfiguration mBrokerConfiguration;
    private final DcvSessionBusinessObject mDcvSessionBusinessObject;

    @Inject
    public UpdateSessionPermissionsRequestSweeper(final UpdateSessionPermissionsCustomerRequestDao updateSessionPermissionsCustomerRequestDao,
                                                  final BrokerConfiguration brokerConfiguration,
                                                  final DcvSessionBusinessObject dcvSessionBusinessObject) {
        checkArgument(updateSessionPermissionsCustomerRequestDao != null, "createSessionCustomerRequestDaoDistributed is null");
        checkArgument(brokerConfiguration != null, "brokerConfiguration is null");
        checkArgument(dcvSessionBusinessObject != null, "agentFacade is null");
        this.mUpdateSessionPermissionsCustomerRequestDao = updateSessionPermissionsCustomerRequestDao;
        this.mBrokerConfiguration = brokerConfiguration;
        this.mDcvSessionBusinessObject = dcvSessionBusinessObject;
    }

    @Override
    public void sweep() {
        log.info("Starting to sweep.");
        // Only requests returned by this call are examined in this sweep.
        final var customerRequests = mUpdateSessionPermissionsCustomerRequestDao.getAllNodeLocal();

        // Keyed by agent request id, so a repeated id is removed once.
        final var requestsToBeRemoved = new HashSet<String>();
        // Sized to the full list, since at most every request is retried.
        final var requestsToRetry = new ArrayList<UpdateSessionPermissionsCustomerRequest>(customerRequests.size());

        for (var request : customerRequests) {
            // Covers FAILED and any other non-IN_PROGRESS state, so requests failed in an earlier
            // sweep are purged here.
            if (!IN_PROGRESS.equals(request.getState())) {
                log.info("Request {} is not IN_PROGRESS, skipping.", request.getAgentRequestId());
                log.debug("Request {} is not IN_PROGRESS, skipping. {}.", request.getAgentRequestId(), request);
                requestsToBeRemoved.add(request.getAgentRequestId());
                continue;
            }
            // If it is not time for the retry yet, skip.
            if (Duration.between(request.getLastSubmitDate(), Instant.now()).compareTo(
                    mBrokerConfiguration.getTimeoutBeforeRetryingUpdateSessionPermissionsApiRequest()) <= 0) {
                // The comparison uses <=, so a request whose age exactly equals the timeout is
                // still skipped. With a 60 s timeout, a request submitted 60 s ago waits for a
                // later sweep.
                log.info("Agent Request id {} is too recent for retry, skipping.", request.getAgentRequestId());
                log.debug("Agent Request id {} is too recent for retry, skipping. Request {}",
                        request.getAgentRequestId(), request);
                continue;
            }
            // Check max retry exceeded
            if (request.getNumberOfAttempts() >
                    mBrokerConfiguration.getApiRetryMaximumAttempts(BrokerAPI.UPDATE_SESSION_PERMISSIONS)) {
                // The check is strictly greater-than. With a maximum of 3, a request with 3
                // attempts is still retried and one with 4 is failed.
                log.info("Request {} has reached the maximum number of attempts [{}], moving to FAILED.",
                        request, mBrokerConfiguration.getApiRetryMaximumAttempts(BrokerAPI.UPDATE_SESSION_PERMISSIONS));
                handleFailure(request, MAX_RETRY_REACHED);
                continue;
            }
            requestsToRetry.add(request);
        }

        if (!requestsToBeRemoved.isEmpty()) {
            // A single batched call after the loop, rather than one removal per request.
            mUpdateSessionPermissionsCustomerRequestDao.removeByKeys(requestsToBeRemoved);
            log.info("Removed {} requests.", requestsToBeRemoved.size());
        }

        // Retries run only after the removal call has completed.
        requestsToRetry.forEach(this::handleRetryUpdateSessionPermissions);

        log.info("Sweep completed.");
    }

    private void handleRetryUpdateSessionPermissions(final UpdateSessionPermissionsCustomerRequest request) {
        log.info("Request {} must be retried.", request);
        // Retry handling, including resubmission, is left to the business object.
        mDcvSessionBusinessObject.retryUpdateSessionPermissions(request);
    }

    private void handleFailure(
            final UpdateSessionPermissionsCustomerRequest request,
            final UpdateSessionPermissionsFailureReason reason) {
        // The request is updated rather than removed, so it stays stored until a later sweep finds
        // it not IN_PROGRESS and removes it.
        request.setState(FAILED);
        request.setFailureReason(reason);
        request.setFailureDate(Instant.now());
        mUpdateSessionPermissionsCustomerRequestDao.update(request);
        log.info("Update state to {} for customer request {}.", FAILED, request);
    }
}
