/*
 * Coordinates creating, deleting and re-permissioning DCV sessions by writing a customer request
 * record and session state through the DAOs, then dispatching the matching request to the server's
 * agent through AgentFacade. Creation stores the create request first and the session second, and
 * deletes the request again if the session id is taken; only then is the agent contacted. Batch
 * deletion loads all sessions in one read, screens each item, groups the survivors by DCV server
 * id, loads those servers in one read and deletes one session at a time. Permission updates
 * prefetch sessions and servers into maps that every item is checked against. The retry methods
 * count one more attempt and persist the request before any resend.
 */
package dcv.sm.business;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import dcv.sm.agent.AgentFacade;
import dcv.sm.api.validators.DeleteSessionRequestDataValidator;
import dcv.sm.api.validators.ValidationResult;
import dcv.sm.dao.CreateSessionCustomerRequestDao;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.dao.DeleteSessionCustomerRequestDao;
import dcv.sm.dao.UpdateSessionPermissionsCustomerRequestDao;
import dcv.sm.exceptions.CreateSessionCustomerRequestAlreadyExistsException;
import dcv.sm.exceptions.DcvSessionAlreadyExistsException;
import dcv.sm.exceptions.DeleteSessionCustomerRequestAlreadyExistsException;
import dcv.sm.js2p.CreateSessionRequest;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvSession;
import dcv.sm.js2p.DcvSessionBrokerReservedProperties;
import dcv.sm.js2p.DeleteSessionRequest;
import dcv.sm.js2p.UpdateSessionPermissionsRequest;
import dcv.sm.model.CustomerRequestState;
import dcv.sm.model.DeleteSessionApiMessage;
import dcv.sm.model.UpdateSessionPermissionsApiMessage;
import dcv.sm.model.createSessions.CreateSessionCustomerRequest;
import dcv.sm.model.deleteSessions.DeleteSessionCustomerRequest;
import dcv.sm.model.updatesessionpermissions.UpdateSessionPermissionsCustomerRequest;
import dcv.sm.utils.MagicNumbers;

import io.swagger.model.CreateSessionRequestData;
import io.swagger.model.DeleteSessionRequestData;
import io.swagger.model.DeleteSessionSuccessfulResponse;
import io.swagger.model.DeleteSessionUnsuccessfulResponse;
import io.swagger.model.DeleteSessionsResponse;
import io.swagger.model.Session;
import io.swagger.model.UpdateSessionPermissionsRequestData;
import io.swagger.model.UpdateSessionPermissionsResponse;
import io.swagger.model.UpdateSessionPermissionsSuccessfulResponse;
import io.swagger.model.UpdateSessionPermissionsUnsuccessfulResponse;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

import static com.google.common.base.Preconditions.checkArgument;
import static dcv.sm.js2p.DcvSession.State.DELETED;
import static dcv.sm.js2p.DcvSession.State.DELETING;
import static dcv.sm.js2p.DcvSession.State.UNKNOWN;
import static dcv.sm.model.CreateSessionApiMessage.NO_DCV_SERVER_FOUND;
import static dcv.sm.model.CustomerRequestState.IN_PROGRESS;
import static dcv.sm.model.DeleteSessionApiMessage.DCV_SESSION_DOES_NOT_EXISTS;
import static dcv.sm.model.DeleteSessionApiMessage.DELETE_SESSION_OWNER_MISMATCH;
import static dcv.sm.model.DeleteSessionApiMessage.DELETE_SESSION_WRONG_STATE;
import static dcv.sm.model.DeleteSessionApiMessage.DELETE_SESSION_WRONG_STATE_FORCE;
import static dcv.sm.model.DeleteSessionApiMessage.INTERNAL_ERROR;
import static dcv.sm.model.DeleteSessionApiMessage.SUCCESS_DELETED;
import static dcv.sm.model.DeleteSessionApiMessage.SUCCESS_DELETING;
import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Slf4j
public class DcvSessionBusinessObject {

    /**
     * Session store used by every flow: batch and single reads, the insert of new sessions, and
     * the state changes to DELETING or DELETED.
     */
    private final DcvSessionDao mDcvSessionDao;
    /**
     * Create requests are keyed by agent request id; the create path rolls back a stored request
     * by that id when its session cannot be inserted.
     */
    private final CreateSessionCustomerRequestDao mCreateSessionCustomerRequestDao;
    private final DeleteSessionCustomerRequestDao mDeleteSessionCustomerRequestDao;
    private final UpdateSessionPermissionsCustomerRequestDao mUpdateSessionPermissionsCustomerRequestDao;
    /**
     * Sole channel to the agents; create, delete and update-permissions requests all go through it
     * with the target DcvServer.
     */
    private final AgentFacade mAgentFacade;
    private final DcvServerDao mDcvServerDao;
    /**
     * Used only by deleteSessions to screen each request item before any store lookup result is
     * applied to it.
     */
    private final DeleteSessionRequestDataValidator mDeleteSessionRequestDataValidator;

    /**
     * Rejects every null dependency with IllegalArgumentException through Guava's checkArgument,
     * so no method needs its own null checks on fields.
     */
    @Inject
    public DcvSessionBusinessObject(AgentFacade agentFacade,
                                    DcvSessionDao dcvSessionDao,
                                    CreateSessionCustomerRequestDao createSessionCustomerRequestDao,
                                    DeleteSessionCustomerRequestDao deleteSessionCustomerRequestDao,
                                    DcvServerDao dcvServerDao,
                                    UpdateSessionPermissionsCustomerRequestDao updateSessionPermissionsCustomerRequestDao,
                                    DeleteSessionRequestDataValidator deleteSessionRequestDataValidator) {
        checkArgument(agentFacade != null, "agentFacade is null.");
        checkArgument(dcvSessionDao != null, "dcvSessionDao is null.");
        checkArgument(createSessionCustomerRequestDao != null, "createSessionCustomerRequestDao is null.");
        checkArgument(deleteSessionCustomerRequestDao != null, "deleteSessionCustomerRequestDao is null.");
        checkArgument(dcvServerDao != null, "dcvServerDao is null.");
        checkArgument(updateSessionPermissionsCustomerRequestDao != null, "updateSessionPermissionsCustomerRequestDao is null.");
        checkArgument(deleteSessionRequestDataValidator != null, "deleteSessionRequestDataValidator is null.");

        this.mAgentFacade = agentFacade;
        this.mDcvSessionDao = dcvSessionDao;
        this.mCreateSessionCustomerRequestDao = createSessionCustomerRequestDao;
        this.mDeleteSessionCustomerRequestDao = deleteSessionCustomerRequestDao;
        this.mDcvServerDao = dcvServerDao;
        this.mUpdateSessionPermissionsCustomerRequestDao = updateSessionPermissionsCustomerRequestDao;
        this.mDeleteSessionRequestDataValidator = deleteSessionRequestDataValidator;
    }

    /**
     * Random UUID each call; nothing checks it against stored sessions here, and a clash is caught
     * later when addSessionIfAbsent refuses the insert.
     */
    public String newSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Persists first and contacts the agent second, so the agent never receives a session that is
     * not stored. DAO failures and duplicate ids propagate as exceptions. An agent failure is
     * logged and swallowed, so the caller still gets the Session in CREATING / SESSION_PLACING
     * state.
     */
    public Session createSession(String dcvSessionId, String customerRequestId, DcvServer targetDcvServer, CreateSessionRequestData createSessionRequestData){

        checkArgument(isNotBlank(dcvSessionId), "dcvSessionId is blank.");
        checkArgument(isNotBlank(customerRequestId), "customerRequestId is blank.");
        checkArgument(targetDcvServer != null, "targetDcvServer is null.");
        checkArgument(isNotBlank(targetDcvServer.getId()), "targetDcvServer.getId() is blank.");
        checkArgument(targetDcvServer.getBrokerReservedProperties() != null, "targetDcvServer.getBrokerReservedProperties() is null.");
        checkArgument(isNotBlank(targetDcvServer.getBrokerReservedProperties().getBrokerId()), "targetDcvServer.getBrokerReservedProperties().getBrokerId() is blank.");
        checkArgument(isNotBlank(targetDcvServer.getBrokerReservedProperties().getAgentId()), "targetDcvServer.getBrokerReservedProperties().getAgentId() is blank.");
        checkArgument(createSessionRequestData != null, "createSessionRequestData is null.");

        // A fresh agent request id per call keys the stored create request and is also the request
        // id the agent receives.
        String agentRequestId = UUID.randomUUID().toString();

        Session session = enqueueRequestAndCreatePendingSession(agentRequestId, dcvSessionId,  customerRequestId, createSessionRequestData);

        // Any exception here is caught inside the four-argument wrapper, so it cannot undo or hide
        // the records already stored.
        sendCreateSessionRequestToAgent(targetDcvServer, dcvSessionId, agentRequestId, createSessionRequestData);

        return session;
    }

    /**
     * Writes two records in order, the create request and then the session, and compensates for
     * the second failing by removing the first.
     */
    private Session enqueueRequestAndCreatePendingSession(String agentRequestId, String dcvSessionId, String customerRequestId, CreateSessionRequestData createSessionRequestData) {
        // One instant serves as both creation and last submit date, so the first attempt is dated
        // at creation and the attempt count starts at 1.
        Instant now = Instant.now();

        CreateSessionCustomerRequest createSessionCustomerRequest = new CreateSessionCustomerRequest()
                .withCreateSessionRequestData(createSessionRequestData)
                .withAgentRequestId(agentRequestId)
                .withCustomerRequestId(customerRequestId)
                .withCreationDate(now)
                .withLastSubmitDate(now)
                .withState(CustomerRequestState.IN_PROGRESS)
                .withNumberOfAttempts(1)
                .withDcvSessionId(dcvSessionId);

        // False means a request with this agent request id already exists; nothing has been
        // written by this call yet, so the exception needs no cleanup.
        if (!mCreateSessionCustomerRequestDao.addIfAbsent(createSessionCustomerRequest)) {
            throw new CreateSessionCustomerRequestAlreadyExistsException(format("Failed to create a create session customer request, agentRequestId %s already present",
                    createSessionCustomerRequest.getAgentRequestId()));
        }
        log.info("createSessionCustomerRequest inserted into data store.");

        // The returned API view and the stored DcvSession come from the same data, so their id,
        // name, owner, type and initial state match.
        Session session = buildSession(dcvSessionId, createSessionRequestData);

        // False means the session id is already taken, for example when a caller reuses an id from
        // newSessionId on a second request.
        if (!mDcvSessionDao.addSessionIfAbsent(buildDcvSession(session))) {
            // Removes the request inserted a few lines above so no create request points at a
            // session that was never stored. If this removal throws, that exception replaces
            // DcvSessionAlreadyExistsException.
            mCreateSessionCustomerRequestDao.remove(createSessionCustomerRequest.getAgentRequestId());

            throw new DcvSessionAlreadyExistsException(format("Failed to create the dcv session, id %s already present",
                    session.getId()));
        }
        log.info("dcv session inserted into data store.");

        return session;
    }

    /**
     * Stores the create request and the pending session without contacting an agent. The generated
     * agent request id is not returned, so a later send has to get it from the stored request, for
     * example through retryCreateSession.
     */
    public Session enqueueRequestAndCreatePendingSession(String dcvSessionId, String customerRequestId, CreateSessionRequestData createSessionRequestData) {

        checkArgument(isNotBlank(dcvSessionId), "dcvSessionId is blank.");
        checkArgument(isNotBlank(customerRequestId), "customerRequestId is blank.");
        checkArgument(createSessionRequestData != null, "createSessionRequestData is null.");

        String agentRequestId = UUID.randomUUID().toString();

        return enqueueRequestAndCreatePendingSession(agentRequestId, dcvSessionId,  customerRequestId, createSessionRequestData);
    }

    /**
     * Delegates to the create-request DAO's local count; what counts as local is decided there.
     */
    public long enqueuedCreateSessionRequestLocalCount() {
        return mCreateSessionCustomerRequestDao.getLocalCount();
    }

    /**
     * Returns one outcome per request item across the two lists; per-item problems become failure
     * entries rather than exceptions. Exceptions still escape from the two batch reads and from
     * argument checks.
     */
    public DeleteSessionsResponse deleteSessions(String customerRequestId, List<DeleteSessionRequestData> deleteSessionRequestDataList) {
        checkArgument(isNotBlank(customerRequestId), "customerRequestId is blank.");
        checkArgument(deleteSessionRequestDataList != null, "deleteSessionRequestDataList is null.");

        DeleteSessionsResponse deleteSessionsResponse = new DeleteSessionsResponse();
        List<DeleteSessionSuccessfulResponse> successfulList = new ArrayList<>();
        List<DeleteSessionUnsuccessfulResponse> unsuccessfulList = new ArrayList<>();

        // Keeps the first entry for a repeated session id. The loop below still walks the original
        // list, so a repeated id is processed once per entry, each time with the first entry's
        // data, including its force flag.
        Map<String, DeleteSessionRequestData> sessionIdRequestDataMap = deleteSessionRequestDataList.stream()
                .collect(Collectors.toMap(DeleteSessionRequestData::getSessionId, data -> data, (first, repeated) -> first));
        Map<String, List<DeleteSessionRequestData>> serverIdDeleteRequestsMap = new HashMap<>();

        //get sessions
        Collection<DcvSession> dcvSessionCollection = mDcvSessionDao.getByKeys(sessionIdRequestDataMap.keySet());
        // Collectors.toMap without a merge function throws IllegalStateException if the store
        // returns two sessions with the same id.
        Map<String, DcvSession> sessionIdSessionDataMap =  dcvSessionCollection.stream()
                .collect(Collectors.toMap(DcvSession::getId, data -> data));

        //build map of valid sessions dcv server
        log.info("Processing delete sessions");
        for (DeleteSessionRequestData requestData : deleteSessionRequestDataList) {

            // Runs before the session lookup; a rejected item is reported with a null session id
            // because its id may be the invalid part.
            ValidationResult validationResult = mDeleteSessionRequestDataValidator.validate(requestData);
            if (!validationResult.isValid()) {
                unsuccessfulList.add(buildDeleteSessionUnsuccessfulResponse(null, validationResult.getErrorMessage()));
                continue;
            }

            DcvSession session = sessionIdSessionDataMap.get(requestData.getSessionId());

            // Sessions absent from the batch read fail here, before any server lookup or agent
            // call.
            if (session == null) {
                unsuccessfulList.add(buildDeleteSessionUnsuccessfulResponse(requestData.getSessionId(), DCV_SESSION_DOES_NOT_EXISTS.getDescription()));
                continue;
            }

            // DELETED is reported as success with state DELETED, so repeating a delete does not
            // fail. Other non-deletable states fail, and the message differs depending on whether
            // force was requested.
            if (!isDeletionValid(sessionIdRequestDataMap.get(session.getId()).isForce(), session)){
                if (DcvSession.State.DELETED.equals(session.getState())) {
                    log.debug("Session {} is already in DELETED state, returning success for idempotency", session.getId());
                    successfulList.add(buildDeleteSessionSuccessfulResponse(session.getId(), session.getState()));
                } else if (sessionIdRequestDataMap.get(session.getId()).isForce()) {
                    log.debug("Session {} is in {} state that is not deletable", session.getId(), session.getState());
                    unsuccessfulList.add(buildDeleteSessionUnsuccessfulResponse(session.getId(), DELETE_SESSION_WRONG_STATE_FORCE.getDescription()));
                } else {
                    log.debug("Session {} is in {} state that is not deletable", session.getId(), session.getState());
                    unsuccessfulList.add(buildDeleteSessionUnsuccessfulResponse(session.getId(), DELETE_SESSION_WRONG_STATE.getDescription()));
                }
                continue;
            }

            // Grouping by DCV server id lets the servers be fetched in one batch below. A session
            // without a server id, such as one still placing with empty broker properties, fails
            // with INTERNAL_ERROR.
            if (isDcvSessionValid(session)) {
                serverIdDeleteRequestsMap.computeIfAbsent(session.getBrokerReservedProperties().getDcvServerId(), k -> new ArrayList<>())
                        .add(sessionIdRequestDataMap.get(session.getId()));
            } else {
                log.warn("Session {} skipped as invalid", session.getId());
                log.debug("Session {} skipped as invalid. {}", session.getId(), session);
                unsuccessfulList.add(buildDeleteSessionUnsuccessfulResponse(session.getId(), DeleteSessionApiMessage.INTERNAL_ERROR.getDescription()));
            }
        }

        //get servers
        Collection<DcvServer> dcvServerCollection = mDcvServerDao.getByKeys(serverIdDeleteRequestsMap.keySet());
        // Same toMap rule as for sessions: duplicate server ids from the store would throw.
        Map<String, DcvServer> serverIdDataMap = dcvServerCollection.stream()
                .collect(Collectors.toMap(DcvServer::getId, data -> data));

        for (Map.Entry<String, List<DeleteSessionRequestData>> entry : serverIdDeleteRequestsMap.entrySet()) {
            DcvServer dcvServer = serverIdDataMap.get(entry.getKey());
            // A server referenced by sessions but missing from the store fails every session
            // grouped under it, without calling deleteSession.
            if (dcvServer == null) {
                log.error("The dcv server {} is not present in the DB", entry.getKey());
                entry.getValue().forEach(requestData -> {
                    unsuccessfulList.add(buildDeleteSessionUnsuccessfulResponse(requestData.getSessionId(), INTERNAL_ERROR.getDescription()));
                });
                continue;
            }

            for (DeleteSessionRequestData requestData : entry.getValue()) {
                // Each deletion runs in its own try, so one failure, such as a duplicate request
                // id or an agent error, costs only that session and the loop continues.
                try {
                    DeleteSessionApiMessage deleteSessionApiMessage = deleteSession(customerRequestId, dcvServer, requestData);
                    handleResult(deleteSessionApiMessage, requestData.getSessionId(), successfulList, unsuccessfulList);
                } catch (Exception e) {
                    log.error("An error occurred during delete session", e);
                    unsuccessfulList.add(buildDeleteSessionUnsuccessfulResponse(requestData.getSessionId(), INTERNAL_ERROR.getDescription()));
                }
            }
        }

        // Successes from deleteSession are added in the iteration order of the HashMap of server
        // ids, so list order does not follow input order.
        deleteSessionsResponse.setRequestId(customerRequestId);
        deleteSessionsResponse.setSuccessfulList(successfulList);
        deleteSessionsResponse.setUnsuccessfulList(unsuccessfulList);

        return deleteSessionsResponse;
    }

    @VisibleForTesting
    DeleteSessionApiMessage deleteSession(String customerRequestId, DcvServer targetDcvServer, DeleteSessionRequestData deleteSessionRequestData){

        checkArgument(isNotBlank(customerRequestId), "customerRequestId is blank.");
        checkArgument(targetDcvServer != null, "targetDcvServer is null.");
        checkArgument(isNotBlank(targetDcvServer.getId()), "targetDcvServer.getId() is blank.");
        checkArgument(targetDcvServer.getBrokerReservedProperties() != null, "targetDcvServer.getBrokerReservedProperties() is null.");
        checkArgument(isNotBlank(targetDcvServer.getBrokerReservedProperties().getBrokerId()), "targetDcvServer.getBrokerReservedProperties().getBrokerId() is blank.");
        checkArgument(isNotBlank(targetDcvServer.getBrokerReservedProperties().getAgentId()), "targetDcvServer.getBrokerReservedProperties().getAgentId() is blank.");
        checkArgument(deleteSessionRequestData != null, "deleteSessionRequestData is null.");
        checkArgument(isNotBlank(deleteSessionRequestData.getSessionId()), "provided sessionId is blank.");
        checkArgument(isNotBlank(deleteSessionRequestData.getOwner()), "provided owner is blank.");
        checkArgument(deleteSessionRequestData.isForce() != null, "force parameter is null");

        // Single read, independent of the batch map in deleteSessions, so a session removed in
        // between yields DCV_SESSION_DOES_NOT_EXISTS.
        Optional<DcvSession> dcvSessionOpt = mDcvSessionDao.get(deleteSessionRequestData.getSessionId());
        if (!dcvSessionOpt.isPresent()) {
            return DCV_SESSION_DOES_NOT_EXISTS;
        }
        final DcvSession dcvSession = dcvSessionOpt.get();

        // Case-sensitive match, unlike the case-insensitive owner check used for permission
        // updates.
        if (!deleteSessionRequestData.getOwner().equals(dcvSession.getOwner())) {
            return DELETE_SESSION_OWNER_MISMATCH;
        }

        // UNKNOWN sessions are marked DELETED directly, with no customer request and no agent
        // call. From deleteSessions this is reached only with force set, since isDeletionValid
        // rejects UNKNOWN otherwise.
        if (UNKNOWN.equals(dcvSession.getState())) {
            mDcvSessionDao.updateSessionState(dcvSession.getId(), DELETED);
            return SUCCESS_DELETED;
        }

        String agentRequestId = UUID.randomUUID().toString();

        // Unlike the create request, no creation date is set; the target server id is stored so
        // retryDeleteSession can reload the same server.
        DeleteSessionCustomerRequest deleteSessionCustomerRequest = new DeleteSessionCustomerRequest()
                .withDeleteSessionRequestData(deleteSessionRequestData)
                .withAgentRequestId(agentRequestId)
                .withCustomerRequestId(customerRequestId)
                .withLastSubmitDate(Instant.now())
                .withState(IN_PROGRESS)
                .withTargetDcvServerId(targetDcvServer.getId())
                .withNumberOfAttempts(1);

        // Thrown after no writes by this call, so nothing needs rolling back; deleteSessions turns
        // it into INTERNAL_ERROR.
        if (!mDeleteSessionCustomerRequestDao.addIfAbsent(deleteSessionCustomerRequest)) {
            throw new DeleteSessionCustomerRequestAlreadyExistsException(format("Failed to create a delete session customer request, agentRequestId %s already present",
                    deleteSessionCustomerRequest.getAgentRequestId()));
        }
        log.info("deleteSessionCustomerRequest inserted into data store.");
        final String dcvSessionId = deleteSessionCustomerRequest.getDeleteSessionRequestData().getSessionId();

        // A failed state update is only logged: the request is already stored and the agent is
        // still called, so the result stays SUCCESS_DELETING.
        try {
            mDcvSessionDao.updateSessionState(dcvSessionId, DELETING);
            log.info("Session {} updated to DELETING state", dcvSessionId);
        } catch (Exception e) {
            log.error("Session " + dcvSessionId + " cannot be updated to DELETING state", e);
        }

        // Not wrapped in a catch: an agent failure propagates even though the request and DELETING
        // state are already stored, and deleteSessions reports that item as INTERNAL_ERROR.
        sendDeleteSessionRequestToAgent(dcvSessionId, targetDcvServer, agentRequestId);


        return DeleteSessionApiMessage.SUCCESS_DELETING;
    }

    /**
     * Prefetches sessions and their servers in two batch reads, then processes every item against
     * those maps. Any exception from one item becomes INTERNAL_ERROR for that item alone. The
     * response lists are created up front so each branch can append to them.
     */
    public UpdateSessionPermissionsResponse updateSessionPermissions(String customerRequestId, List<UpdateSessionPermissionsRequestData> updateSessionPermissionsRequestDataList){
        checkArgument(isNotBlank(customerRequestId), "customerRequestId is blank.");
        checkArgument(updateSessionPermissionsRequestDataList != null, "updateSessionPermissionsRequestDataList is null.");

        UpdateSessionPermissionsResponse response = new UpdateSessionPermissionsResponse();
        response.setRequestId(customerRequestId);
        response.setSuccessfulList(new ArrayList<>());
        response.setUnsuccessfulList(new ArrayList<>());

        // The set removes duplicate ids for the fetch only; the loop below still handles every
        // list entry, so a repeated id produces one stored request and one result per entry.
        Set<String> dcvSessionIds = updateSessionPermissionsRequestDataList.stream().map(UpdateSessionPermissionsRequestData::getSessionId).collect(Collectors.toSet());
        Map<String, DcvSession> dcvSessionIdDcvSession = buildMapDcvSessionIdDcvSession(dcvSessionIds);
        // Only sessions that carry a server id contribute server ids, so sessions without one
        // never cause a server lookup.
        Map<String, DcvServer> dcvServerIdDcvServer = buildMapDcvServerIdDcvServer(dcvSessionIdDcvSession.values());


        for (UpdateSessionPermissionsRequestData requestData : updateSessionPermissionsRequestDataList) {
            try {

                UpdateSessionPermissionsApiMessage message = updateOneSessionPermissions(customerRequestId,
                        requestData,
                        dcvSessionIdDcvSession,
                        dcvServerIdDcvServer);

                // Enum constants are singletons, so identity comparison is enough; every
                // non-SUCCESS code becomes a failure entry with its description.
                if (message == UpdateSessionPermissionsApiMessage.SUCCESS) {
                    response.getSuccessfulList().add(buildUpdateSessionPermissionsSuccessfulResponse(requestData.getSessionId()));
                } else {
                    response.getUnsuccessfulList().add(buildUpdateSessionPermissionsUnsuccessfulResponse(requestData.getSessionId(), message.getDescription()));
                }

            } catch (Exception e) {
                log.error("An error occurred while procession update session permissions request " + requestData, e);
                response.getUnsuccessfulList().add(buildUpdateSessionPermissionsUnsuccessfulResponse(requestData.getSessionId(), UpdateSessionPermissionsApiMessage.INTERNAL_ERROR.getDescription()));
            }
        }

        return response;
    }

    @VisibleForTesting
    UpdateSessionPermissionsApiMessage updateOneSessionPermissions(String customerRequestId,
                                                                           UpdateSessionPermissionsRequestData requestData,
                                                                           Map<String, DcvSession> dcvSessionIdDcvSession,
                                                                           Map<String, DcvServer> dcvServerIdDcvServer){
        checkArgument(requestData != null, "requestData is null.");
        log.info("Processing update session permissions for sessionId {}.", requestData.getSessionId());
        log.debug("Processing update session permissions for sessionId {}. {}.", requestData.getSessionId(), requestData);

        // Null means every check passed; the lookups below rely on that guarantee.
        UpdateSessionPermissionsApiMessage validationErrorMessage = validateRequest(requestData, dcvSessionIdDcvSession, dcvServerIdDcvServer);
        if (validationErrorMessage != null){
            return validationErrorMessage;
        }

        String agentRequestId = UUID.randomUUID().toString();
        // Declared outside the first try so the send step can use the server resolved while
        // storing the request.
        DcvServer dcvServer = null;

        //store customer request
        try {
            // Both map lookups are non-null here because validateRequest already returned an error
            // for a missing session, server id or server.
            DcvSession dcvSession = dcvSessionIdDcvSession.get(requestData.getSessionId());
            dcvServer = dcvServerIdDcvServer.get(dcvSession.getBrokerReservedProperties().getDcvServerId());

            UpdateSessionPermissionsCustomerRequest customerRequest = new UpdateSessionPermissionsCustomerRequest()
                    .withUpdateSessionPermissionsRequestData(requestData)
                    .withAgentRequestId(agentRequestId)
                    .withCustomerRequestId(customerRequestId)
                    .withLastSubmitDate(Instant.now())
                    .withState(IN_PROGRESS)
                    .withTargetDcvServerId(dcvServer.getId())
                    .withNumberOfAttempts(1);

            // Unlike the create and delete paths, a duplicate agent request id is reported as
            // INTERNAL_ERROR instead of thrown.
            if (!mUpdateSessionPermissionsCustomerRequestDao.addIfAbsent(customerRequest)){
                log.error("The customer request is already present: {}.", customerRequest);
                return UpdateSessionPermissionsApiMessage.INTERNAL_ERROR;
            }
            log.info("Customer request inserted into data store.");
        } catch (Exception e) {
            log.error("And error occurred while processing the update session permissions.", e);
            return UpdateSessionPermissionsApiMessage.INTERNAL_ERROR;
        }

        // send request to agent
        try {
            UpdateSessionPermissionsRequest agentRequest = new UpdateSessionPermissionsRequest()
                    .withRequestId(agentRequestId)
                    .withPermissionsFile(requestData.getPermissionsFile())
                    .withSessionId(requestData.getSessionId());

            mAgentFacade.updateSessionPermissions(dcvServer, agentRequest);
            log.info("Update session permissions request sent to agent.");

        } catch (Exception e) {
            // The stored request still has state IN_PROGRESS and one attempt, so a resend can
            // reuse the same agent request id.
            log.error("An error occurred while sending the request to the agent. Returning success to the caller,session creation will be retried.");
        }

        log.info("Update session permission succeeded.");

        return UpdateSessionPermissionsApiMessage.SUCCESS;
    }


    /**
     * Every call counts one more attempt and persists the request, even when the resend is
     * skipped. Example: a request at 1 attempt is stored with 2, and lastSubmitDate changes only
     * if the session and a valid server are both found. The resend happens after the update and is
     * not wrapped, so an agent exception reaches the caller with the new count already saved.
     */
    public void retryUpdateSessionPermissions(UpdateSessionPermissionsCustomerRequest request){
        checkArgument(request != null, "request is null.");
        checkArgument(request.getUpdateSessionPermissionsRequestData() != null, "request.getUpdateSessionPermissionsRequestData() is null.");
        checkArgument(isNotBlank(request.getUpdateSessionPermissionsRequestData().getSessionId()), "request.getUpdateSessionPermissionsRequestData().getSessionId() is blank.");
        checkArgument(isNotBlank(request.getTargetDcvServerId()), "request.getTargetDcvServerId() is blank.");
        checkArgument(isNotBlank(request.getAgentRequestId()), "request.getAgentRequestId() is blank.");

        Optional<DcvSession> dcvSessionOpt = mDcvSessionDao.get(request.getUpdateSessionPermissionsRequestData().getSessionId());
        Optional<DcvServer> dcvServerOpt = mDcvServerDao.get(request.getTargetDcvServerId());

        boolean shouldUpdateSessionPermissions = false;
        request.setNumberOfAttempts(request.getNumberOfAttempts() + 1);
        // The else-if chain after this line only chooses which skip reason to log; the last branch
        // is the case where both records exist but the server lacks an agent or broker id.
        if (dcvSessionOpt.isPresent() && dcvServerOpt.isPresent() && isDcvServerValid(dcvServerOpt.get())){
            request.setLastSubmitDate(Instant.now());
            shouldUpdateSessionPermissions = true;
        } else if (!dcvSessionOpt.isPresent()) {
            log.error("Dcv session id {} not found. Skipping", request.getUpdateSessionPermissionsRequestData().getSessionId());
        } else if (!dcvServerOpt.isPresent()) {
            log.error("Dcv server id {} not found. Skipping", request.getTargetDcvServerId());
        } else if (!isDcvServerValid(dcvServerOpt.get())){
            log.error("The dcvServer {} is not valid. Skipping.", dcvServerOpt.get());
        }

        // Runs before the resend so the attempt count is saved whether or not the agent call
        // succeeds.
        mUpdateSessionPermissionsCustomerRequestDao.update(request);

        if (shouldUpdateSessionPermissions){
            log.info("Update session permissions api request {} for agent request {} retried.", request.getCustomerRequestId(), request.getAgentRequestId());
            UpdateSessionPermissionsRequest agentRequest = new UpdateSessionPermissionsRequest()
                    .withRequestId(request.getAgentRequestId())
                    .withPermissionsFile(request.getUpdateSessionPermissionsRequestData().getPermissionsFile())
                    .withSessionId(request.getUpdateSessionPermissionsRequestData().getSessionId());

            mAgentFacade.updateSessionPermissions(dcvServerOpt.get(), agentRequest);
            log.info("Update session permissions request sent to agent.");
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins: request fields, then the session,
     * then its server. For example, a blank owner on an unknown session reports OWNER_NOT_SET, not
     * DCV_SESSION_DOES_NOT_EXISTS. Returns null only when every check passes.
     */
    private UpdateSessionPermissionsApiMessage validateRequest(UpdateSessionPermissionsRequestData requestData,
                                                         Map<String, DcvSession> dcvSessionIdDcvSession,
                                                         Map<String, DcvServer> dcvServerIdDcvServer){
        if (isBlank(requestData.getSessionId())){
            log.info("{}", UpdateSessionPermissionsApiMessage.SESSION_ID_NOT_SET.getDescription());
            return UpdateSessionPermissionsApiMessage.SESSION_ID_NOT_SET;
        }
        // Checked after the blank test, so getSessionId() is non-null here.
        if (requestData.getSessionId().length() > MagicNumbers.SESSION_ID_MAX_LENGTH){
            log.info("{}:{}", UpdateSessionPermissionsApiMessage.SESSION_ID_TOO_LONG.getDescription(), requestData.getSessionId());
            return UpdateSessionPermissionsApiMessage.SESSION_ID_TOO_LONG;
        }

        if (isBlank(requestData.getOwner())){
            log.info("{}",UpdateSessionPermissionsApiMessage.OWNER_NOT_SET.getDescription());
            return UpdateSessionPermissionsApiMessage.OWNER_NOT_SET;
        }

        if (isBlank(requestData.getPermissionsFile())) {
            log.info("{}", UpdateSessionPermissionsApiMessage.PERMISSIONS_FILE_NOT_SET.getDescription());
            return UpdateSessionPermissionsApiMessage.PERMISSIONS_FILE_NOT_SET;
        }

        DcvSession dcvSession = dcvSessionIdDcvSession.get(requestData.getSessionId());
        if (dcvSession == null) {
            log.info("{}:{}",UpdateSessionPermissionsApiMessage.DCV_SESSION_DOES_NOT_EXISTS.getDescription(), requestData.getSessionId());
            return UpdateSessionPermissionsApiMessage.DCV_SESSION_DOES_NOT_EXISTS;
        }

        // Case-insensitive, unlike the exact owner match in deleteSession.
        if (!requestData.getOwner().equalsIgnoreCase(dcvSession.getOwner())) {
            log.info("{}: requestOwner:{}, sessionOwner:{}", UpdateSessionPermissionsApiMessage.SESSION_OWNER_MISMATCH.getDescription(), requestData.getOwner(), dcvSession.getOwner());
            return UpdateSessionPermissionsApiMessage.SESSION_OWNER_MISMATCH;
        }

        // Only READY and UNKNOWN sessions accept new permissions; CREATING, DELETING and DELETED
        // are rejected.
        if (dcvSession.getState() != DcvSession.State.READY && dcvSession.getState() != DcvSession.State.UNKNOWN){
            log.info("The dcv session {} has the state {} not in ({}, {}).", dcvSession.getId(), dcvSession.getState(), DcvSession.State.READY, DcvSession.State.UNKNOWN);
            return UpdateSessionPermissionsApiMessage.SESSION_STATE_NOT_IN_READY_UNKNOWN;
        }

        // A session without a server id cannot be routed to an agent; this is treated as an
        // internal inconsistency rather than a client error.
        if (dcvSession.getBrokerReservedProperties() == null || dcvSession.getBrokerReservedProperties().getDcvServerId() == null){
            log.error("The dcv session {} does not have getBrokerReservedProperties().getDcvServerId() set.", dcvSession.getId());
            return UpdateSessionPermissionsApiMessage.INTERNAL_ERROR;
        }

        DcvServer dcvServer = dcvServerIdDcvServer.get(dcvSession.getBrokerReservedProperties().getDcvServerId());
        if (dcvServer == null){
            log.error("Dcv Server {} not found for session {}.", dcvSession.getBrokerReservedProperties().getDcvServerId(), dcvSession.getId());
            return UpdateSessionPermissionsApiMessage.INTERNAL_ERROR;
        }

        // Null checks only, so an empty agent or broker id passes here, while isDcvServerValid in
        // the retry path uses isNotBlank and would reject it.
        if (dcvServer.getBrokerReservedProperties() == null ||
                dcvServer.getBrokerReservedProperties().getAgentId() == null ||
                dcvServer.getBrokerReservedProperties().getBrokerId() == null){
            log.error("Dcv Server has not all expected fields: {}.", dcvServer);
            return UpdateSessionPermissionsApiMessage.INTERNAL_ERROR;
        }

        return null;

    }

    /**
     * Sessions missing from the store are simply absent from the map; validateRequest turns that
     * absence into DCV_SESSION_DOES_NOT_EXISTS. Duplicate ids from the DAO would make toMap throw.
     */
    private Map<String, DcvSession> buildMapDcvSessionIdDcvSession(Set<String> dcvSessionIds) {
        Collection<DcvSession> dcvSessions = mDcvSessionDao.getByKeys(dcvSessionIds);
        return dcvSessions.stream()
                .collect(Collectors.toMap(dcvSession -> dcvSession.getId(), dcvSession -> dcvSession));
    }

    /**
     * Skips sessions without broker properties or a server id so no null is put into the key set
     * passed to getByKeys.
     */
    private Map<String, DcvServer> buildMapDcvServerIdDcvServer(Collection<DcvSession> dcvSessions) {

        Set<String> dcvServerIds = dcvSessions.stream()
                .filter(dcvSession -> dcvSession.getBrokerReservedProperties() != null && dcvSession.getBrokerReservedProperties().getDcvServerId() != null)
                .map(dcvSession -> dcvSession.getBrokerReservedProperties().getDcvServerId())
                .collect(Collectors.toSet());

        Collection<DcvServer> dcvServers = mDcvServerDao.getByKeys(dcvServerIds);
        return dcvServers.stream()
                .collect(Collectors.toMap(dcvServer -> dcvServer.getId(), dcvServer -> dcvServer));
    }

    /**
     * Repeats createSession's argument checks but reuses the caller's agent request id, so the
     * agent sees the same request id as the first attempt. No store record is read or changed
     * here, and agent errors are swallowed by the wrapper.
     */
    public void retryCreateSession(DcvServer targetDcvServer, String dcvSessionId, String agentRequestId, CreateSessionRequestData createSessionRequestData) {
        checkArgument(targetDcvServer != null, "targetDcvServer is null.");
        checkArgument(isNotBlank(targetDcvServer.getId()), "targetDcvServer.getId() is blank.");
        checkArgument(targetDcvServer.getBrokerReservedProperties() != null, "targetDcvServer.getBrokerReservedProperties() is null.");
        checkArgument(isNotBlank(targetDcvServer.getBrokerReservedProperties().getBrokerId()), "targetDcvServer.getBrokerReservedProperties().getBrokerId() is blank.");
        checkArgument(isNotBlank(targetDcvServer.getBrokerReservedProperties().getAgentId()), "targetDcvServer.getBrokerReservedProperties().getAgentId() is blank.");
        checkArgument(isNotBlank(dcvSessionId), "dcvSessionId is blank.");
        checkArgument(isNotBlank(agentRequestId), "agentRequestId is blank.");
        checkArgument(createSessionRequestData != null, "createSessionRequestData is null.");

        sendCreateSessionRequestToAgent(targetDcvServer, dcvSessionId, agentRequestId, createSessionRequestData);
    }

    /**
     * Always counts one more attempt and persists the request; what else happens depends on the
     * session state. Session missing: logs only. State other than UNKNOWN: resends only if the
     * stored server exists and has agent and broker ids. UNKNOWN with force set: marks the session
     * DELETED with no resend. UNKNOWN without force: nothing beyond the update.
     */
    public void retryDeleteSession(DeleteSessionCustomerRequest request) {
        checkArgument(request != null, "request is null.");
        checkArgument(request.getDeleteSessionRequestData() != null, "request.getDeleteSessionRequestData() is null.");
        checkArgument(isNotBlank(request.getDeleteSessionRequestData().getSessionId()), "request.getDeleteSessionRequestData().getSessionId() is blank.");
        checkArgument(isNotBlank(request.getTargetDcvServerId()), "request.getTargetDcvServerId() is blank.");
        checkArgument(isNotBlank(request.getAgentRequestId()), "request.getAgentRequestId() is blank.");

        Optional<DcvSession> dcvSessionOpt = mDcvSessionDao.get(request.getDeleteSessionRequestData().getSessionId());
        Optional<DcvServer> dcvServerOpt = mDcvServerDao.get(request.getTargetDcvServerId());

        boolean shouldDeleteSession = false;
        // The attempt count grows even when no resend follows, so skipped retries are counted too.
        request.setNumberOfAttempts(request.getNumberOfAttempts() + 1);
        if (dcvSessionOpt.isPresent()) {
            DcvSession dcvSession = dcvSessionOpt.get();
            if (!UNKNOWN.equals(dcvSession.getState())) {
                if (dcvServerOpt.isPresent()) {
                    DcvServer dcvServer = dcvServerOpt.get();
                    if (isDcvServerValid(dcvServer)) {
                        request.setLastSubmitDate(Instant.now());
                        shouldDeleteSession = true;
                    } else {
                        log.error("The dcvServer {} is not valid, skipping.", dcvServer);
                    }
                } else {
                    log.error("Cannot retry because: {}, dcvServerId: {}, skipping.",
                            NO_DCV_SERVER_FOUND.getDescription(),
                            request.getTargetDcvServerId());
                }
            } else if (request.getDeleteSessionRequestData().isForce()) {
                request.setLastSubmitDate(Instant.now());
                mDcvSessionDao.updateSessionState(dcvSession.getId(), DELETED);
                log.info("Session put in DELETED state as it was in UNKNOWN and the request was forced");
            }
        } else {
            log.error("Dcv session id {} not found", request.getDeleteSessionRequestData().getSessionId());
        }

        // Saved before the resend; an agent exception from the resend propagates, with the request
        // update already stored.
        mDeleteSessionCustomerRequestDao.update(request);

        if (shouldDeleteSession){
            log.info("Delete session api request {} for agent request {} retried.", request.getCustomerRequestId(), request.getAgentRequestId());
            sendDeleteSessionRequestToAgent(request.getDeleteSessionRequestData().getSessionId(),
                    dcvServerOpt.get(),
                    request.getAgentRequestId());
        }
    }

    /**
     * Catches every exception from building or sending the request, so createSession and
     * retryCreateSession never fail because of the agent.
     */
    private void sendCreateSessionRequestToAgent(DcvServer targetDcvServer, String dcvSessionId, String agentRequestId, CreateSessionRequestData createSessionRequestData) {
        try{
            sendCreateSessionRequestToAgent(createSessionRequestData, dcvSessionId, targetDcvServer, agentRequestId);

            log.info("Create session request sent to agent.");

        } catch(Exception e) {
            log.error("An error occurred while sending the request to the agent. " +
                    "Returning success to the caller,session creation will be retried.", e);
        }
    }

    /**
     * Same name, different parameter order: builds the agent request and calls the facade
     * directly, without catching.
     */
    private void sendCreateSessionRequestToAgent(CreateSessionRequestData createSessionRequestData,
                                                 String dcvSessionId,
                                                 DcvServer dcvServer,
                                                 String requestId) {
        CreateSessionRequest createSessionRequest = buildCreateSessionRequest(createSessionRequestData, dcvSessionId, dcvServer.getId(), requestId);
        mAgentFacade.createSession(dcvServer, createSessionRequest);
    }

    private void sendDeleteSessionRequestToAgent(String dcvSessionId, DcvServer dcvServer, String requestId) {
        DeleteSessionRequest deleteSessionRequest = buildDeleteSessionRequest(dcvSessionId, requestId);
        mAgentFacade.deleteSession(dcvServer, deleteSessionRequest);
    }

    /**
     * The type string is upper-cased before CreateSessionRequest.Type.fromValue, so differently
     * cased inputs resolve the same way. The session owner becomes the agent-side user, and
     * getInitFilePath feeds withInitScriptPath.
     */
    private CreateSessionRequest buildCreateSessionRequest(CreateSessionRequestData createSessionRequestData,
                                                           String dcvSessionId,
                                                           String dcvServerId,
                                                           String requestId) {
        return new CreateSessionRequest()
                .withSessionId(dcvSessionId)
                .withName(createSessionRequestData.getName())
                .withType(CreateSessionRequest.Type.fromValue(createSessionRequestData.getType().toUpperCase()))
                .withRequestId(requestId)
                .withDcvServerId(dcvServerId)
                .withUser(createSessionRequestData.getOwner())
                .withDcvGlEnabled(createSessionRequestData.isDcvGlEnabled())
                .withInitScriptPath(createSessionRequestData.getInitFilePath())
                .withInitFile(createSessionRequestData.getInitFile())
                .withAutorunFile(createSessionRequestData.getAutorunFile())
                .withAutorunFileArguments(createSessionRequestData.getAutorunFileArguments())
                .withMaxConcurrentClient(createSessionRequestData.getMaxConcurrentClients())
                .withPermissionsFile(createSessionRequestData.getPermissionsFile())
                .withStorageRoot(createSessionRequestData.getStorageRoot());
    }

    private DeleteSessionRequest buildDeleteSessionRequest(String dcvSessionId, String requestId) {
        return new DeleteSessionRequest()
                .withRequestId(requestId)
                .withSessionId(dcvSessionId);

    }

    /**
     * Without force, deletable means READY, DELETING, or CREATING in substate PENDING_PREPARATION.
     * Force adds UNKNOWN. Examples: READY gives true in both modes; CREATING in another substate
     * gives false in both; UNKNOWN gives true only when forced; DELETED gives false, and
     * deleteSessions turns that into an idempotent success.
     */
    private boolean isDeletionValid(boolean isForce, DcvSession dcvSession) {

        if (isForce){
            return (dcvSession.getState() == DcvSession.State.CREATING &&
                    dcvSession.getSubstate() == DcvSession.Substate.PENDING_PREPARATION) ||
                    (dcvSession.getState() == DcvSession.State.READY) ||
                    (dcvSession.getState() == DcvSession.State.DELETING) ||
                    (dcvSession.getState() == DcvSession.State.UNKNOWN);
        }

        return (dcvSession.getState() == DcvSession.State.CREATING &&
                dcvSession.getSubstate() == DcvSession.Substate.PENDING_PREPARATION) ||
                (dcvSession.getState() == DcvSession.State.READY) ||
                dcvSession.getState() == DcvSession.State.DELETING;
    }

    /**
     * New sessions start in CREATING with substate SESSION_PLACING; the connection count is left
     * unset.
     */
    private Session buildSession(String dcvSessionId, CreateSessionRequestData createSessionRequestData) {
        Session session = new Session();
        session.setId(dcvSessionId);
        session.setName(createSessionRequestData.getName());
        session.setOwner(createSessionRequestData.getOwner());
        session.setMaxConcurrentClients(createSessionRequestData.getMaxConcurrentClients());
        session.setType(createSessionRequestData.getType());
        session.setState(DcvSession.State.CREATING.name());
        session.setSubstate(DcvSession.Substate.SESSION_PLACING.name());

        return session;
    }

    /**
     * Converts the API view into the stored record, turning the type, state and substate strings
     * back into enums. The broker properties start empty, with no server id, so isDcvSessionValid
     * rejects the session until a server id is filled in.
     */
    private DcvSession buildDcvSession(Session session) {
        DcvSession dcvSession = new DcvSession();
        dcvSession.withId(session.getId())
                .withName(session.getName())
                .withOwner(session.getOwner())
                .withType(DcvSession.Type.fromValue(session.getType().toUpperCase()))
                .withNumOfConnections(session.getNumOfConnections())
                .withBrokerReservedProperties(new DcvSessionBrokerReservedProperties())
                .withState(DcvSession.State.fromValue(session.getState()))
                .withSubstate(DcvSession.Substate.fromValue(session.getSubstate()));

        return dcvSession;
    }


    /**
     * Routing a delete needs a non-blank server id; that id is the grouping key in deleteSessions.
     */
    private boolean isDcvSessionValid(DcvSession dcvSession) {
        return dcvSession.getBrokerReservedProperties() != null
                && isNotBlank(dcvSession.getBrokerReservedProperties().getDcvServerId());
    }

    private DeleteSessionSuccessfulResponse buildDeleteSessionSuccessfulResponse(String sessionId, DcvSession.State state) {
        DeleteSessionSuccessfulResponse successfulResponse = new DeleteSessionSuccessfulResponse();
        successfulResponse.setSessionId(sessionId);
        // Reports the enum name, so the state string matches the names used in buildSession.
        successfulResponse.setState(state.name());
        return successfulResponse;
    }

    private DeleteSessionUnsuccessfulResponse buildDeleteSessionUnsuccessfulResponse(String sessionId, String failureReason) {
        DeleteSessionUnsuccessfulResponse unsuccessfulResponse = new DeleteSessionUnsuccessfulResponse();
        unsuccessfulResponse.setSessionId(sessionId);
        unsuccessfulResponse.setFailureReason(failureReason);
        return unsuccessfulResponse;
    }

    private UpdateSessionPermissionsUnsuccessfulResponse buildUpdateSessionPermissionsUnsuccessfulResponse(String sessionId, String failureReason) {
        UpdateSessionPermissionsUnsuccessfulResponse response = new UpdateSessionPermissionsUnsuccessfulResponse();
        response.setSessionId(sessionId);
        response.setFailureReason(failureReason);
        return response;
    }

    private UpdateSessionPermissionsSuccessfulResponse buildUpdateSessionPermissionsSuccessfulResponse(String sessionId) {
        UpdateSessionPermissionsSuccessfulResponse response = new UpdateSessionPermissionsSuccessfulResponse();
        response.setSessionId(sessionId);
        return response;
    }

    /**
     * Only the two success codes become success entries, with state DELETING or DELETED. Any other
     * code, such as DELETE_SESSION_OWNER_MISMATCH, becomes a failure entry carrying its
     * description.
     */
    private void handleResult(DeleteSessionApiMessage deleteSessionApiMessage,
                              String sessionId,
                              List<DeleteSessionSuccessfulResponse> successfulList,
                              List<DeleteSessionUnsuccessfulResponse> unsuccessfulList) {
        if (SUCCESS_DELETING.equals(deleteSessionApiMessage)) {
            successfulList.add(buildDeleteSessionSuccessfulResponse(sessionId, DELETING));
        } else if (SUCCESS_DELETED.equals(deleteSessionApiMessage)) {
            successfulList.add(buildDeleteSessionSuccessfulResponse(sessionId, DELETED));
        } else {
            unsuccessfulList.add(buildDeleteSessionUnsuccessfulResponse(sessionId, deleteSessionApiMessage.getDescription()));
        }
    }

    /**
     * A server is usable for retries only with non-blank agent and broker ids.
     */
    private boolean isDcvServerValid(DcvServer dcvServer) {
        return dcvServer.getBrokerReservedProperties() != null
                && isNotBlank(dcvServer.getBrokerReservedProperties().getAgentId())
                && isNotBlank(dcvServer.getBrokerReservedProperties().getBrokerId());
    }

}
