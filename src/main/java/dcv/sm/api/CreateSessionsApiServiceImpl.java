/*
 * Serves the create-sessions call in three passes over one batch. Each entry is validated, and
 * each valid one gets a fresh session id. The session placer then picks a dcv server for all valid
 * entries at once. Each placement result becomes a created session, an enqueued pending session or
 * a failure entry. A blank request id gives 500 and an empty or oversized body gives 400 before
 * any work. Otherwise failures are per entry and the call returns 200 with both lists and the
 * echoed request id.
 */
package dcv.sm.api;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.api.validators.CreateSessionRequestDataValidator;
import dcv.sm.api.validators.ValidationResult;
import dcv.sm.business.DcvSessionBusinessObject;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.js2p.DcvServer;
import dcv.sm.model.CreateSessionApiMessage;
import dcv.sm.placer.SessionPlacer;
import dcv.sm.utils.MagicNumbers;

import io.swagger.api.CreateSessionsApiService;
import io.swagger.model.CreateSessionRequestData;
import io.swagger.model.CreateSessionsResponse;
import io.swagger.model.UnsuccessfulCreateSessionRequestData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class CreateSessionsApiServiceImpl implements CreateSessionsApiService {
    private final DcvServerDao mServerDao;
    private final SessionPlacer mSessionPlacer;
    private final DcvSessionBusinessObject mDcvSessionBusinessObject;
    private final ApiRequestIdManager mApiRequestIdManager;
    private final CreateSessionRequestDataValidator mCreateSessionRequestDataValidator;
    private final BrokerConfiguration mBrokerConfiguration;

    /**
     * All six collaborators are required; a null one throws IllegalArgumentException at
     * construction.
     */
    @Inject
    public CreateSessionsApiServiceImpl(
            DcvServerDao serverDao,
            SessionPlacer sessionPlacer,
            DcvSessionBusinessObject dcvSessionBusinessObject,
            ApiRequestIdManager apiRequestIdManager,
            CreateSessionRequestDataValidator createSessionRequestDataValidator,
            BrokerConfiguration brokerConfiguration) {
        Preconditions.checkArgument(serverDao != null, "serverDao is null.");
        Preconditions.checkArgument(sessionPlacer != null, "sessionPlacer is null.");
        Preconditions.checkArgument(dcvSessionBusinessObject != null, "dcvSessionBusinessObject is null.");
        Preconditions.checkArgument(apiRequestIdManager != null, "apiRequestIdManager is null.");
        Preconditions.checkArgument(createSessionRequestDataValidator != null, "createSessionRequestDataValidator is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        mServerDao = serverDao;
        mSessionPlacer = sessionPlacer;
        mDcvSessionBusinessObject = dcvSessionBusinessObject;
        mApiRequestIdManager = apiRequestIdManager;
        mCreateSessionRequestDataValidator = createSessionRequestDataValidator;
        mBrokerConfiguration = brokerConfiguration;
    }

    @Override
    public Response createSessions(List<CreateSessionRequestData> body, SecurityContext securityContext) {
        // The request id comes from the request-id manager; it is echoed in the response and
        // passed to every created or enqueued session, and a blank one is answered as a server
        // error.
        String customerRequestId = mApiRequestIdManager.getRequestId();

        if (StringUtils.isBlank(customerRequestId)) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }

        // Null and empty bodies are rejected alike with the EMPTY_BODY message.
        if (body == null || body.isEmpty()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(CreateSessionApiMessage.EMPTY_BODY.getDescription()).build();
        }

        // The size cap is checked before any validation, so an oversized batch is rejected as a
        // whole: a body of exactly MAX_SESSIONS_TO_CREATE entries passes, one more fails.
        if (body.size() > MagicNumbers.MAX_SESSIONS_TO_CREATE) {
            log.info("Too much sessions in the request: {} while limit is: {}", body.size(), MagicNumbers.MAX_SESSIONS_TO_CREATE);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(CreateSessionApiMessage.ILLEGAL_NUMBER_OF_SESSIONS.getDescription()).build();
        }

        CreateSessionsResponse createResponse = new CreateSessionsResponse();
        List<io.swagger.model.Session> successfulList = new ArrayList<>();
        List<UnsuccessfulCreateSessionRequestData> unsuccessfulList = new ArrayList<>();
        // Sized to the body because at most every entry can be valid.
        List<SessionPlacer.PlaceSessionRequest> validRequests = new ArrayList<>(body.size());

        Iterator<CreateSessionRequestData> requestDataIterator = body.iterator();
        // 1. Check and filter out the invalid parameter before placement
        while (requestDataIterator.hasNext()) {
            CreateSessionRequestData requestData = requestDataIterator.next();
            // Invalid entries go straight to the unsuccessful list with the validator's message
            // and never reach the placer.
            ValidationResult validationResult = mCreateSessionRequestDataValidator.validate(requestData);
            if (!validationResult.isValid()) {
                unsuccessfulList.add(buildUnsuccessfulSession(requestData, validationResult.getErrorMessage()));
            } else {
                // The session id is assigned before placement, so the same id is used for logging
                // and for whichever of the create or enqueue paths the entry takes below.
                validRequests.add(new SessionPlacer.PlaceSessionRequest(requestData, mDcvSessionBusinessObject.newSessionId()));
            }
        }

        // 2. compute the placement
        log.info("Processing createSessions.");
        // The local enqueued count is read once before placement and raised in the loop below for
        // each enqueue, so entries of this batch count against the maximum too. For example, with
        // a count of 4 and a maximum of 5, the first entry that asks to be enqueued is enqueued
        // and the count becomes 5. The next such entry fails with
        // NO_DCV_SERVER_FOUND_MAX_ENQUEUED.
        long enqueuedCreateSessionRequestCount = mDcvSessionBusinessObject.enqueuedCreateSessionRequestLocalCount();
        // Placement runs once for all valid entries, and each response keeps its original request
        // and session id; responses are handled in the order the placer returns them.
        List<SessionPlacer.PlaceSessionResponse> placeSessionResponses = mSessionPlacer.placeSessions(validRequests);

        // 3. process the place session response
        for (SessionPlacer.PlaceSessionResponse placeSessionResponse : placeSessionResponses) {
            Optional<DcvServer> targetDcvServer = placeSessionResponse.getDcvServer();
            // A tag-expression parse error takes precedence over any server in the response, and
            // its text is appended to the fixed REQUIREMENTS_EXPRESSION_PARSE_ERROR message.
            if (placeSessionResponse.getTagExpressionParseError().isPresent()) {
                String tagExpressionParseError = placeSessionResponse.getTagExpressionParseError().get();
                log.debug("A parse error occurred: {}.", tagExpressionParseError);
                unsuccessfulList.add(
                        buildUnsuccessfulSession(
                                placeSessionResponse.getPlaceSessionRequest().getCreateSessionRequestData(),
                                CreateSessionApiMessage.REQUIREMENTS_EXPRESSION_PARSE_ERROR.getDescription() + tagExpressionParseError));
            } else if (targetDcvServer.isPresent()) {
                // A placed server must have broker-reserved properties with non-blank agent and
                // broker ids; otherwise the entry fails with INTERNAL_ERROR and no session is
                // created.
                if (isDcvServerValid(targetDcvServer.get())) {
                    log.info("Session {} placed on dcv server {}.",
                            placeSessionResponse.getPlaceSessionRequest().getSessionId(), targetDcvServer.get().getId());

                    // Exceptions from createSession are caught per entry, so one failed creation
                    // becomes an INTERNAL_ERROR entry and the rest of the batch goes on.
                    try {
                        io.swagger.model.Session session = mDcvSessionBusinessObject.createSession(
                                placeSessionResponse.getPlaceSessionRequest().getSessionId(),
                                customerRequestId, targetDcvServer.get(),
                                placeSessionResponse.getPlaceSessionRequest().getCreateSessionRequestData());
                        successfulList.add(session);
                    } catch (Exception e) {
                        log.error("An error occurred during createSessions", e);
                        unsuccessfulList.add(buildUnsuccessfulSession(placeSessionResponse.getPlaceSessionRequest().getCreateSessionRequestData(),
                                CreateSessionApiMessage.INTERNAL_ERROR.getDescription()));
                    }
                } else {
                    log.error("The dcvServer {} is not valid", targetDcvServer.toString());
                    unsuccessfulList.add(buildUnsuccessfulSession(placeSessionResponse.getPlaceSessionRequest().getCreateSessionRequestData(),
                            CreateSessionApiMessage.INTERNAL_ERROR.getDescription()));
                }

            } else {
                // No server was found: the entry is enqueued as a pending session only if it asked
                // for enqueuing, with a null flag counting as false, and the enqueued count is
                // still below the configured maximum.
                if (BooleanUtils.isTrue(placeSessionResponse.getPlaceSessionRequest().getCreateSessionRequestData().isEnqueueRequest())) {
                    // no server found for the session but enqueuing is enabled: let's enqueue the request.
                    if (enqueuedCreateSessionRequestCount < mBrokerConfiguration.getMaxEnqueueCreateSessionCount()) {
                        // The pending session returned by the business object is reported in the
                        // successful list, just like a created session.
                        io.swagger.model.Session session = mDcvSessionBusinessObject.enqueueRequestAndCreatePendingSession(
                                placeSessionResponse.getPlaceSessionRequest().getSessionId(),
                                customerRequestId,
                                placeSessionResponse.getPlaceSessionRequest().getCreateSessionRequestData());
                        successfulList.add(session);
                        // Raised here so later entries in the same batch see the new count.
                        enqueuedCreateSessionRequestCount++;
                        log.info("Session {} enqueued.", session.getId());
                    } else {
                        log.info("No dcv server found for placement: {}. {} create sessions already enqueued. Max allowed {}.",
                                placeSessionResponse.getPlaceSessionRequest().getCreateSessionRequestData(),
                                enqueuedCreateSessionRequestCount,
                                mBrokerConfiguration.getMaxEnqueueCreateSessionCount());
                        unsuccessfulList.add(
                                buildUnsuccessfulSession(
                                        placeSessionResponse.getPlaceSessionRequest().getCreateSessionRequestData(),
                                        CreateSessionApiMessage.NO_DCV_SERVER_FOUND_MAX_ENQUEUED.getDescription()));
                    }
                } else {
                    // no server found for the session
                    log.info("No dcv server found for placement: {}.", placeSessionResponse.getPlaceSessionRequest().getCreateSessionRequestData());
                    // Entries that did not ask for enqueuing fail with NO_DCV_SERVER_FOUND,
                    // whatever the enqueued count.
                    unsuccessfulList.add(
                            buildUnsuccessfulSession(
                                    placeSessionResponse.getPlaceSessionRequest().getCreateSessionRequestData(),
                                    CreateSessionApiMessage.NO_DCV_SERVER_FOUND.getDescription()));
                }
            }
        }

        // In the unsuccessful list, validation failures come first, followed by placement failures
        // in placer order.
        createResponse.setRequestId(customerRequestId);
        createResponse.setSuccessfulList(successfulList);
        createResponse.setUnsuccessfulList(unsuccessfulList);
        return Response.ok().entity(createResponse).build();
    }

    /**
     * The original request data is kept alongside the reason so the caller can match each failure
     * to its entry.
     */
    private UnsuccessfulCreateSessionRequestData buildUnsuccessfulSession(CreateSessionRequestData requestData, String failureReason) {
        UnsuccessfulCreateSessionRequestData unsuccessfulData = new UnsuccessfulCreateSessionRequestData();
        unsuccessfulData.setCreateSessionRequestData(requestData);
        unsuccessfulData.setFailureReason(failureReason);
        return unsuccessfulData;
    }

    /**
     * Only checks that the broker-reserved properties exist and carry a non-blank agent id and
     * broker id; nothing else about the server is inspected.
     */
    private boolean isDcvServerValid(DcvServer dcvServer) {
        return dcvServer.getBrokerReservedProperties() != null &&
                StringUtils.isNotBlank(dcvServer.getBrokerReservedProperties().getAgentId()) &&
                StringUtils.isNotBlank(dcvServer.getBrokerReservedProperties().getBrokerId());
    }
}
