/*
 * Applies an agent's reply to a delete-session request. A failed reply is only logged, and both
 * the pending DeleteSessionCustomerRequest and the session are left untouched. A successful reply
 * first marks the customer request, found by agent request id, as COMPLETE with a completion time.
 * It then moves the session named in the reply to DELETED. Each step skips itself when its id is
 * blank, so either step can run without the other.
 */
package dcv.sm.agent.handlers;

import com.google.common.base.Preconditions;

import dcv.sm.dao.DcvSessionDao;
import dcv.sm.dao.DeleteSessionCustomerRequestDao;
import dcv.sm.js2p.DcvSession;
import dcv.sm.js2p.DeleteSessionResponse;
import dcv.sm.model.CustomerRequestState;
import dcv.sm.model.deleteSessions.DeleteSessionCustomerRequest;

import java.time.Instant;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DeleteSessionResponseHandler {
    private final DcvSessionDao mDcvSessionDao;
    private final DeleteSessionCustomerRequestDao mDeleteSessionCustomerRequestDao;

    @Inject
    public DeleteSessionResponseHandler(DcvSessionDao dcvSessionDao,
            DeleteSessionCustomerRequestDao deleteSessionCustomerRequestDao) {

        Preconditions.checkArgument(dcvSessionDao != null, "dcvSessionDao is null");
        Preconditions.checkArgument(deleteSessionCustomerRequestDao != null, "deleteSessionCustomerRequestDao is null");

        mDcvSessionDao = dcvSessionDao;
        mDeleteSessionCustomerRequestDao = deleteSessionCustomerRequestDao;
    }

    public void handle(DeleteSessionResponse response) {
        Preconditions.checkArgument(response != null, "response is null");
        Preconditions.checkArgument(response.getResult() != null, "response.getResult() is null.");
        // getSuccess() returns a Boolean object. A missing result or flag fails here with
        // IllegalArgumentException rather than later, when the flag is unboxed.
        Preconditions.checkArgument(response.getResult().getSuccess() != null, "response.getResult().getSuccess() is null.");

        String agentRequestId = response.getRequestId();
        // On failure nothing is stored, so the customer request keeps its current state and the
        // session is not changed.
        if (!response.getResult().getSuccess()) {
            log.info("Delete session request {} failed with reason {}.", response.getRequestId(), response.getResult().getError());
            return;
        }

        log.info("Delete session request {} succeeded.", response.getRequestId());
        log.debug("Delete session request {} succeeded. Deleted session {}.", response.getRequestId(), response.getSessionId());

        handleSuccess(agentRequestId, response.getSessionId());
    }

    private void handleDcvSessionUpdate(String dcvSessionId) {
        if (StringUtils.isBlank(dcvSessionId)) {
            log.info("Not updating dcvSession because dcvSessionId is blank");
            return;
        }

        // Only the state is changed, addressed by session id, and there is no lookup first. Unlike
        // the create-failure path, no deleted time or state reason is recorded.
        mDcvSessionDao.updateSessionState(dcvSessionId, DcvSession.State.DELETED);
        log.info("Session {} moved to DELETED state", dcvSessionId);
    }

    private void handleDeleteSessionCustomerRequestUpdate(String agentRequestId) {
        if (StringUtils.isBlank(agentRequestId)) {
            log.info("Not updating request because agentRequestId is blank ");
            return;
        }
        Optional<DeleteSessionCustomerRequest> deleteSessionCustomerRequestOpt = mDeleteSessionCustomerRequestDao.get(agentRequestId);
        if (!deleteSessionCustomerRequestOpt.isPresent()) {
            log.error("DeleteSessionCustomerRequest not found for agentRequestId {}", agentRequestId);
            return;
        }
        DeleteSessionCustomerRequest deleteSessionCustomerRequest = deleteSessionCustomerRequestOpt.get();

        // The completion time comes from the broker's clock at the moment the agent's reply is
        // processed, not from the agent.
        deleteSessionCustomerRequest.setState(CustomerRequestState.COMPLETE);
        deleteSessionCustomerRequest.setCompleteDate(Instant.now());

        mDeleteSessionCustomerRequestDao.update(deleteSessionCustomerRequest);
        log.info("DeleteSessionCustomerRequest {} updated to {},",
                deleteSessionCustomerRequest.getAgentRequestId(),
                CustomerRequestState.COMPLETE);
    }

    private void handleSuccess(String agentRequestId, String dcvSessionId) {
        handleDeleteSessionCustomerRequestUpdate(agentRequestId);
        handleDcvSessionUpdate(dcvSessionId);
    }
}
