/*
 * Processes an agent's reply to an update-session-permissions request. A failed reply is only
 * logged, while a successful one marks the matching stored customer request as complete. The
 * reply's request id is the key into the DAO: handleSuccess loads the record, sets its state and
 * completion time, and writes it back with update. A missing id or record is logged and skipped
 * without throwing, whereas a null response, result or success flag throws.
 */
package dcv.sm.agent.handlers;

import com.google.common.base.Preconditions;

import dcv.sm.dao.UpdateSessionPermissionsCustomerRequestDao;
import dcv.sm.js2p.UpdateSessionPermissionsResponse;
import dcv.sm.model.CustomerRequestState;
import dcv.sm.model.updatesessionpermissions.UpdateSessionPermissionsCustomerRequest;

import java.time.Instant;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class UpdateSessionPermissionsResponseHandler {

    /**
     * The store from which customer requests are read and rewritten, keyed by agent request id.
     */
    private final UpdateSessionPermissionsCustomerRequestDao mUpdateSessionPermissionsCustomerRequestDao;

    /**
     * Constructor.
     *
     * @param updateSessionPermissionsCustomerRequestDao updateSessionPermissionsCustomerRequestDao
     */
    @Inject
    public UpdateSessionPermissionsResponseHandler(final UpdateSessionPermissionsCustomerRequestDao updateSessionPermissionsCustomerRequestDao) {

        Preconditions.checkArgument(updateSessionPermissionsCustomerRequestDao != null, "updateSessionPermissionsCustomerRequestDao is null.");

        mUpdateSessionPermissionsCustomerRequestDao = updateSessionPermissionsCustomerRequestDao;
    }

    public void handle(final UpdateSessionPermissionsResponse response) {
        // These checks throw IllegalArgumentException, so a malformed reply propagates to the
        // caller here, unlike the screenshot validator, which returns false instead.
        Preconditions.checkArgument(response != null, "response is null.");
        Preconditions.checkArgument(response.getResult() != null, "response.getResult() is null.");
        Preconditions.checkArgument(response.getResult().getSuccess() != null, "response.getResult().getSuccess() is null.");
        final String agentRequestId = response.getRequestId();
        // TODO: check response validity
        if (!response.getResult().getSuccess()) {
            log.info("Update session permissions request {} failed with reason {}.", response.getRequestId(), response.getResult().getError());
        } else {
            log.info("Update session permissions request {} succeeded.", response.getRequestId());
            // The session id appears only at debug level.
            log.debug("Update session permissions request {} succeeded. Updated session {}.", response.getRequestId(), response.getSessionId());
            handleSuccess(agentRequestId);
        }

    }

    private void handleSuccess(final String agentRequestId) {
        // A null, empty or whitespace-only id cannot match a record, so it is logged and ignored
        // before any DAO lookup.
        if (StringUtils.isBlank(agentRequestId)) {
            log.error("Not updating request because agentRequestId is blank ");
            return;
        }
        final UpdateSessionPermissionsCustomerRequest updateSessionPermissionsCustomerRequest;
        final Optional<UpdateSessionPermissionsCustomerRequest> updateSessionPermissionsCustomerRequestOpt =
                mUpdateSessionPermissionsCustomerRequestDao.get(agentRequestId);
        // An unknown id, for example a reply to a request that was never stored, is logged and
        // dropped; no record is created for it.
        if (!updateSessionPermissionsCustomerRequestOpt.isPresent()) {
            log.error("updateSessionPermissionsCustomerRequest not found for agentRequestId {}", agentRequestId);
            return;
        }
        updateSessionPermissionsCustomerRequest = updateSessionPermissionsCustomerRequestOpt.get();
        // The state and completion time are both set on the loaded object before the single update
        // call, so the write carries both changes together.
        updateSessionPermissionsCustomerRequest.setState(CustomerRequestState.COMPLETE);
        updateSessionPermissionsCustomerRequest.setCompleteDate(Instant.now());

        mUpdateSessionPermissionsCustomerRequestDao.update(updateSessionPermissionsCustomerRequest);

        log.info("UpdateSessionPermissionsCustomerRequest {} updated to {},",
                updateSessionPermissionsCustomerRequest.getAgentRequestId(),
                CustomerRequestState.COMPLETE);

    }
}
