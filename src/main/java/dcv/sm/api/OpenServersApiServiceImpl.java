/*
 * Opens a batch of DCV servers and reports the outcome for each one. The request id is checked
 * first, then the whole body is validated, and only then is each entry passed to the server DAO's
 * open call. The count each call returns decides whether the entry goes into the successful or the
 * unsuccessful list of a single response. That response carries the request id back to the caller.
 */
package dcv.sm.api;

import com.google.common.base.Preconditions;

import dcv.sm.api.validators.OpenServersRequestBodyValidator;
import dcv.sm.api.validators.ValidationResult;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.model.OpenServersApiMessage;

import io.swagger.api.OpenServersApiService;
import io.swagger.model.OpenServerRequestData;
import io.swagger.model.OpenServerSuccessfulResponse;
import io.swagger.model.OpenServerUnsuccessfulResponse;
import io.swagger.model.OpenServersResponse;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OpenServersApiServiceImpl implements OpenServersApiService {

    final private DcvServerDao mDcvServerDao;

    final private OpenServersRequestBodyValidator mOpenServersRequestBodyValidator;

    final private ApiRequestIdManager mApiRequestIdManager;

    @Inject
    public OpenServersApiServiceImpl(
            final DcvServerDao dcvServerDao,
            final OpenServersRequestBodyValidator openServersRequestBodyValidator,
            final ApiRequestIdManager apiRequestIdManager) {
        // Each dependency is checked before any field is assigned, so a null argument makes
        // construction fail with IllegalArgumentException and the instance never holds a null
        // collaborator.
        Preconditions.checkArgument(dcvServerDao != null, "dcvServerDao is null.");
        Preconditions.checkArgument(openServersRequestBodyValidator != null, "openServersRequestBodyValidator is null.");
        Preconditions.checkArgument(apiRequestIdManager != null, "apiRequestIdManager is null.");

        mOpenServersRequestBodyValidator = openServersRequestBodyValidator;
        mDcvServerDao = dcvServerDao;
        mApiRequestIdManager = apiRequestIdManager;
    }

    /**
     * @see OpenServersApiService#openServers(List, SecurityContext)
     */
    @Override
    public Response openServers(final List<OpenServerRequestData> body,
            final SecurityContext securityContext) {
        log.info("Processing openServers.");

        // validate request id
        final String customerRequestId = mApiRequestIdManager.getRequestId();
        // A blank request id (null, empty or whitespace only) is treated as a server-side fault
        // and returns 500 before the body is looked at, since the id is needed later to stamp the
        // response.
        if (StringUtils.isBlank(customerRequestId)) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        // validate request body
        final ValidationResult validationResult = mOpenServersRequestBodyValidator.validate(body);
        // The validator's message becomes the 400 body and no server is touched, so validation is
        // all-or-nothing for the whole batch.
        if (!validationResult.isValid()) {
            log.info("Request is not valid {}. ", validationResult);
            return Response.status(Response.Status.BAD_REQUEST).entity(validationResult.getErrorMessage()).build();
        }

        final OpenServersResponse response = new OpenServersResponse();
        response.setRequestId(customerRequestId);

        // Entries are handled in list order and each on its own, so one failure is recorded and
        // the loop continues. A server id that appears twice gets one result entry per occurrence.
        for (final OpenServerRequestData requestData : body) {
            final long updatedCount = mDcvServerDao.open(requestData.getServerId());
            // Only a count of exactly 1 is a success. A count of 0 means no server matched the id,
            // and any other value, for example 2 or -1, falls to the internal-error branch for
            // that entry.
            if (updatedCount == 1) {
                log.info("Server {} open successfully.", requestData.getServerId());
                response.getSuccessfulList().add(buildOpenServerSuccessfulResponse(requestData.getServerId()));
            } else if (updatedCount == 0) {
                log.info("Server {} cannot be open: server not found.", requestData.getServerId());

                final OpenServerUnsuccessfulResponse unsuccessful = new OpenServerUnsuccessfulResponse();
                // The failed entry echoes the whole request item, with the enum constant's name as
                // the failure code and its description as the reason.
                unsuccessful.setOpenServerRequestData(requestData);
                unsuccessful.setFailureCode(OpenServersApiMessage.DCV_SERVER_NOT_FOUND.name());
                unsuccessful.setFailureReason(OpenServersApiMessage.DCV_SERVER_NOT_FOUND.getDescription());
                response.getUnsuccessfulList().add(unsuccessful);
            } else {
                log.info("An internal error occurred while opening server {}: updatedCount is {}.",
                        requestData.getServerId(),
                        updatedCount);

                final OpenServerUnsuccessfulResponse unsuccessful = new OpenServerUnsuccessfulResponse();
                unsuccessful.setOpenServerRequestData(requestData);
                unsuccessful.setFailureCode(OpenServersApiMessage.INTERNAL_ERROR.name());
                unsuccessful.setFailureReason(OpenServersApiMessage.INTERNAL_ERROR.getDescription());
                response.getUnsuccessfulList().add(unsuccessful);
            }
        }

        // The status is 200 whenever validation passed, even if every entry failed or the
        // validated list was empty, so callers must inspect the unsuccessful list.
        return Response.ok(response).build();
    }

    /**
     * Build a {@link OpenServerSuccessfulResponse}
     * 
     * @param dcvServerId id of the dcv server
     * @return the OpenServerSuccessfulResponse
     */
    private OpenServerSuccessfulResponse buildOpenServerSuccessfulResponse(final String dcvServerId) {
        final OpenServerSuccessfulResponse openServerSuccessfulResponse = new OpenServerSuccessfulResponse();
        openServerSuccessfulResponse.setServerId(dcvServerId);
        return openServerSuccessfulResponse;
    }
}
