/*
 * Serves the delete-sessions call: after checking the request id and the size of the list, it
 * hands the whole list to the session business object and returns that result as the 200 body. A
 * blank request id gives 500, a null list gives 400 with NOT_ENOUGH_PARAMETERS, and a list larger
 * than MAX_SESSIONS_TO_DELETE gives 400. Per-session handling is left entirely to the business
 * object.
 */
package dcv.sm.api;

import com.google.common.base.Preconditions;

import dcv.sm.business.DcvSessionBusinessObject;
import dcv.sm.model.DeleteSessionApiMessage;
import dcv.sm.utils.MagicNumbers;

import io.swagger.api.DeleteSessionsApiService;
import io.swagger.model.DeleteSessionRequestData;

import java.util.List;

import javax.enterprise.context.RequestScoped;
import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Request-scoped, so one instance serves a single request context.
 */
@RequestScoped
@Slf4j
public class DeleteSessionsApiServiceImpl implements DeleteSessionsApiService {

    private final DcvSessionBusinessObject mDcvSessionBusinessObject;
    private final ApiRequestIdManager mApiRequestIdManager;

    /**
     * Both collaborators are required; a null one throws IllegalArgumentException at construction.
     */
    @Inject
    public DeleteSessionsApiServiceImpl(
            DcvSessionBusinessObject dcvSessionBusinessObject,
            ApiRequestIdManager apiRequestIdManager
    ) {
        Preconditions.checkArgument(dcvSessionBusinessObject != null, "dcvSessionBusinessObject is null.");
        Preconditions.checkArgument(apiRequestIdManager != null, "apiRequestIdManager is null.");

        mDcvSessionBusinessObject = dcvSessionBusinessObject;
        mApiRequestIdManager = apiRequestIdManager;
    }

    @Override
    public Response deleteSessions(List<DeleteSessionRequestData> sessionsRequestData, SecurityContext securityContext) {
        String customerRequestId = mApiRequestIdManager.getRequestId();

        if (StringUtils.isBlank(customerRequestId)) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        // Only null is rejected here, so an empty list passes on to the business object.
        if (sessionsRequestData == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(DeleteSessionApiMessage.NOT_ENOUGH_PARAMETERS.getDescription()).build();
        }

        if (sessionsRequestData.size() > MagicNumbers.MAX_SESSIONS_TO_DELETE) {
            log.info("Too much sessions in the request: {} while limit is: {}", sessionsRequestData.size(), MagicNumbers.MAX_SESSIONS_TO_DELETE);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(DeleteSessionApiMessage.ILLEGAL_NUMBER_OF_SESSIONS.getDescription()).build();
        }

        return Response.ok().entity(mDcvSessionBusinessObject.deleteSessions(customerRequestId, sessionsRequestData)).build();
    }
}
