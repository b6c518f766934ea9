/*
 * Updates DCV session permissions for a batch of request entries. The request id is checked first,
 * then the whole list is validated, and the actual update and the response it returns are left
 * entirely to the session business object. A missing request id gives 500 and an invalid list
 * gives 400; otherwise whatever response the business object builds is returned with 200.
 */
package dcv.sm.api;

import com.google.common.base.Preconditions;

import dcv.sm.api.validators.SessionPermissionRequestDataValidator;
import dcv.sm.api.validators.ValidationResult;
import dcv.sm.business.DcvSessionBusinessObject;

import io.swagger.api.SessionPermissionsApiService;
import io.swagger.model.UpdateSessionPermissionsRequestData;
import io.swagger.model.UpdateSessionPermissionsResponse;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SessionPermissionsApiServiceImpl implements SessionPermissionsApiService {

    private final DcvSessionBusinessObject mDcvSessionBusinessObject;

    private final ApiRequestIdManager mApiRequestIdManager;

    private final SessionPermissionRequestDataValidator mRequestDataValidator;

    @Inject
    public SessionPermissionsApiServiceImpl(final ApiRequestIdManager apiRequestIdManager,
            final DcvSessionBusinessObject dcvSessionBusinessObject,
            final SessionPermissionRequestDataValidator requestDataValidator) {
        // Each collaborator is required; a null argument fails construction with
        // IllegalArgumentException.
        Preconditions.checkArgument(apiRequestIdManager != null, "apiRequestIdManager is null.");
        Preconditions.checkArgument(dcvSessionBusinessObject != null, "dcvSessionBusinessObject is null.");
        Preconditions.checkArgument(requestDataValidator != null, "requestDataValidator is null.");

        mApiRequestIdManager = apiRequestIdManager;
        mDcvSessionBusinessObject = dcvSessionBusinessObject;
        mRequestDataValidator = requestDataValidator;
    }

    /**
     * Update permissions of the session according to the given list of {@link UpdateSessionPermissionsRequestData}.
     */
    @Override
    public Response updateSessionPermissions(final List<UpdateSessionPermissionsRequestData> updateSessionPermissionsRequestDataList,
            final SecurityContext securityContext) {
        log.info("Processing update session permissions.");

        // validate request id
        final String customerRequestId = mApiRequestIdManager.getRequestId();
        // A blank request id is logged and answered with 500 before the body is examined, because
        // the id is needed for the business call below.
        if (StringUtils.isBlank(customerRequestId)) {
            log.error("RequestId not found.");
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        final ValidationResult validationResult = mRequestDataValidator.validate(updateSessionPermissionsRequestDataList);
        // The validator's error message is logged and returned as the 400 body, and no session is
        // updated.
        if (!validationResult.isValid()) {
            log.info(validationResult.getErrorMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(validationResult.getErrorMessage()).build();
        }

        // The request id is fetched again from the manager here, not taken from customerRequestId,
        // and is passed along with the validated list. Any per-entry success or failure lives
        // inside the returned response, since this method always answers 200 once it gets this
        // far.
        final UpdateSessionPermissionsResponse response = mDcvSessionBusinessObject.updateSessionPermissions(
                mApiRequestIdManager.getRequestId(),
                updateSessionPermissionsRequestDataList);
        return Response.ok(response).build();
    }
}
