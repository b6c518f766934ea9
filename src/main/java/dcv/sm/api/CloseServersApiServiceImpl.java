/*
 * Serves the close-servers call: it reads the caller's request id, validates the whole body once,
 * then asks the server DAO to close each listed server in turn. Each server is sorted into the
 * successful or unsuccessful list of one response object. A blank request id gives 500 and a
 * failed validation gives 400 with the validator's message, both before any server is touched.
 * Per-server failures do not fail the call, which returns 200 with the request id echoed once
 * every entry is processed.
 */
package dcv.sm.api;

import com.google.common.base.Preconditions;

import dcv.sm.api.validators.CloseServersRequestBodyValidator;
import dcv.sm.api.validators.ValidationResult;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.model.CloseServersApiMessage;

import io.swagger.api.CloseServersApiService;
import io.swagger.model.CloseServerRequestData;
import io.swagger.model.CloseServerSuccessfulResponse;
import io.swagger.model.CloseServerUnsuccessfulResponse;
import io.swagger.model.CloseServersResponse;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class CloseServersApiServiceImpl implements CloseServersApiService {

    private final DcvServerDao mServerDao;
    private final CloseServersRequestBodyValidator mCloseServersRequestBodyValidator;
    private final ApiRequestIdManager mApiRequestIdManager;

    /**
     * Any null collaborator throws IllegalArgumentException here, so the methods below use the
     * fields without null checks.
     */
    @Inject
    public CloseServersApiServiceImpl(DcvServerDao dcvServerDao,
                                      CloseServersRequestBodyValidator closeServersRequestBodyValidator,
                                      ApiRequestIdManager apiRequestIdManager) {
        Preconditions.checkArgument(dcvServerDao != null, "dcvServerDao is null.");
        Preconditions.checkArgument(closeServersRequestBodyValidator != null, "closeServersRequestBodyValidator is null.");
        Preconditions.checkArgument(apiRequestIdManager != null, "apiRequestIdManager is null.");
        mCloseServersRequestBodyValidator = closeServersRequestBodyValidator;
        mServerDao = dcvServerDao;
        mApiRequestIdManager = apiRequestIdManager;
    }


    @Override
    public Response closeServers(List<CloseServerRequestData> body, SecurityContext securityContext) {
        log.info("Processing closeServers.");
        // The request id comes from the request-id manager, not the body; a blank one is answered
        // as a server error rather than a client error.
        String customerRequestId = mApiRequestIdManager.getRequestId();

        if (StringUtils.isBlank(customerRequestId)) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        // One validation result covers the whole list, so a single bad entry rejects the request
        // and no server is closed.
        ValidationResult validationResult = mCloseServersRequestBodyValidator.validate(body);

        if (!validationResult.isValid()) {
            log.info("Request is not valid {}. ", validationResult);
            return Response.status(Response.Status.BAD_REQUEST).entity(validationResult.getErrorMessage()).build();
        }

        CloseServersResponse response = new CloseServersResponse();
        response.setRequestId(customerRequestId);

        for (CloseServerRequestData requestData : body) {
            // close returns how many server records it updated, and a null force flag counts as
            // false through BooleanUtils.isTrue; a count of 1 means closed, 0 means nothing was
            // updated, and any other value is an internal error.
            long updatedCount = mServerDao.close(requestData.getServerId(), BooleanUtils.isTrue(requestData.isForce()));

            if (updatedCount == 1) {
                log.info("Server {} close successfully.", requestData.getServerId());
                response.getSuccessfulList().add(buildCloseServerSuccessfulResponse(requestData.getServerId()));
            } else if (updatedCount == 0) {
                CloseServerUnsuccessfulResponse unsuccessful = new CloseServerUnsuccessfulResponse();
                unsuccessful.setCloseServerRequestData(requestData);

                // A zero count is resolved by a second lookup: if the server exists it is reported
                // as not idle, and if not it is reported as not found; both failure entries keep
                // the original request data so the caller can tell which entry failed.
                if (mServerDao.get(requestData.getServerId()).isPresent()) {
                    log.info("Server {} cannot be closed: server is not idle, force is {}.",
                            requestData.getServerId(), requestData.isForce());
                    unsuccessful.setFailureCode(CloseServersApiMessage.DCV_SERVER_NOT_IDLE.name());
                    unsuccessful.setFailureReason(CloseServersApiMessage.DCV_SERVER_NOT_IDLE.getDescription());
                } else {
                    log.info("Server {} cannot be closed: server not found.",
                            requestData.getServerId());
                    unsuccessful.setFailureCode(CloseServersApiMessage.DCV_SERVER_NOT_FOUND.name());
                    unsuccessful.setFailureReason(CloseServersApiMessage.DCV_SERVER_NOT_FOUND.getDescription());
                }

                response.getUnsuccessfulList().add(unsuccessful);
            } else {
                // Reached for any count other than 0 or 1, for example 2 or -1, which is reported
                // as INTERNAL_ERROR.
                log.info("An internal error occurred while closing server {}: updatedCount is {}.",
                        requestData.getServerId(), updatedCount);
                CloseServerUnsuccessfulResponse unsuccessful = new CloseServerUnsuccessfulResponse();
                unsuccessful.setCloseServerRequestData(requestData);
                unsuccessful.setFailureCode(CloseServersApiMessage.INTERNAL_ERROR.name());
                unsuccessful.setFailureReason(CloseServersApiMessage.INTERNAL_ERROR.getDescription());
                response.getUnsuccessfulList().add(unsuccessful);
            }
        }
        return Response.ok(response).build();
    }

    /**
     * Successful entries carry only the server id, while unsuccessful entries carry the whole
     * request data.
     */
    private CloseServerSuccessfulResponse buildCloseServerSuccessfulResponse(String dcvServerId) {
        CloseServerSuccessfulResponse successfulCloseServer = new CloseServerSuccessfulResponse();
        successfulCloseServer.setServerId(dcvServerId);
        return successfulCloseServer;
    }
}
