package dcv.sm.sweeper;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.business.DcvSessionBusinessObject;
import dcv.sm.dao.CreateSessionCustomerRequestDao;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.exceptions.CreateSessionSweeperException;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvSession;
import dcv.sm.js2p.DcvSessionBrokerReservedProperties;
import dcv.sm.metrics.BrokerAPI;
import dcv.sm.model.CreateSessionApiMessage;
import dcv.sm.model.CustomerRequestState;
import dcv.sm.model.SessionStateReason;
import dcv.sm.model.createSessions.CreateSessionCustomerRequest;
import dcv.sm.model.createSessions.CreateSessionFailureReason;
import dcv.sm.placer.SessionPlacer;
import dcv.sm.placer.SessionPlacer.PlaceSessionRequest;
import dcv.sm.placer.SessionPlacer.PlaceSessionResponse;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class CreateSessionCustomerRequestSweeper implements Sweeper
{
    private final CreateSessionCustomerRequestDao mCreateSessionCustomerRequestDao;
    private final DcvSessionDao mDcvSessionDao;
    private final BrokerConfiguration mBrokerConfiguration;
    private final SessionPlacer mSessionPlacer;
    private final DcvSessionBusinessObject mDcvSessionBusinessObject;

    /**
     * Constructor.
     * @param createSessionCustomerRequestDaoDistributed  create session customer request Dao.
     * @param brokerConfiguration                         broker configuration.
     * @param dcvSessionDao                               dao to access and store sessions.
     * @param sessionPlacer                               placer needed to retry createSession.
     * @param dcvSessionBusinessObject                    business object needed to retry createSession.
     */
    @Inject
    public CreateSessionCustomerRequestSweeper(
        CreateSessionCustomerRequestDao createSessionCustomerRequestDaoDistributed,
        BrokerConfiguration brokerConfiguration,
        DcvSessionDao dcvSessionDao,
        SessionPlacer sessionPlacer,
        DcvSessionBusinessObject dcvSessionBusinessObject)
    {
        Preconditions.checkArgument(createSessionCustomerRequestDaoDistributed != null, "createSessionCustomerRequestDaoDistributed is null");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null");
        Preconditions.checkArgument(dcvSessionDao != null, "dcvSessionDao is null");
        Preconditions.checkArgument(sessionPlacer != null, "sessionPlacer is null");
        Preconditions.checkArgument(dcvSessionBusinessObject != null, "agentFacade is null");

        mCreateSessionCustomerRequestDao = createSessionCustomerRequestDaoDistributed;
        mBrokerConfiguration = brokerConfiguration;
        mDcvSessionDao = dcvSessionDao;
        mSessionPlacer = sessionPlacer;
        mDcvSessionBusinessObject = dcvSessionBusinessObject;
    }

    @Override
    public void sweep()
    {
        log.info("Starting to sweep.");

        //If the customerRequest is not IN_PROGRESS, remove customerRequest
        //If the customerRequest is IN_PROGRESS but is 'to young'  for retrying, do not retry
        //If the customerRequest is IN_PROGRESS but its session is not creating, fail request
        //If retry is disabled, max number of attempts reached or enqueued for too long, fail request
        //For others do a retry
        Collection<CreateSessionCustomerRequest> createSessionCustomerRequests = mCreateSessionCustomerRequestDao.getAllNodeLocal();

        List<CreateSessionCustomerRequest> requestsToRetry = new ArrayList<>(createSessionCustomerRequests.size());
        Set<String> requestsToBeRemoved = new HashSet<>();

        for (CreateSessionCustomerRequest request : createSessionCustomerRequests) {

            //Only request which are still waiting for a Create Session status from an Agent are considered
            if (!CustomerRequestState.IN_PROGRESS.equals(request.getState())) {
                log.info("Request {} is not IN_PROGRESS, removing.", request.getAgentRequestId());
                log.debug("Request {} is not IN_PROGRESS, removing. {}.", request.getAgentRequestId(), request);
                requestsToBeRemoved.add(request.getAgentRequestId());
                continue;
            }

            //Check last submission date
            Duration durationSinceLastSubmitDate = Duration.between(request.getLastSubmitDate(), Instant.now());

            if (durationSinceLastSubmitDate.compareTo(mBrokerConfiguration.getTimeoutBeforeRetryingCreateApiRequest()) <= 0) {
                log.info("Agent Request id {} is too recent for retry, skipping.", request.getAgentRequestId());
                log.debug("Agent Request id {} is too recent for retry, skipping. Request {}", request.getAgentRequestId(), request);
                continue;
            }

            //Check if the corresponding session is still in state 'Creating'
            Optional<DcvSession> dcvSessionOpt = mDcvSessionDao.get(request.getDcvSessionId());

            //If the session no longer exists or is in an illegal state , cleanup the request
            if (!dcvSessionOpt.isPresent() || DcvSession.State.CREATING != dcvSessionOpt.get().getState()) {
                log.info("Session id {} for request {} is not in creating state, moving to FAILED.",
                    request.getDcvSessionId(), request);
                handleFailure(request, CreateSessionFailureReason.SESSION_NOT_IN_CREATING_STATE, dcvSessionOpt);
                continue;
            }

            //If the createRequest have the disableRetryOnFailure flag set to true,
            //or the number of max retry has be reached , move the request to failed and remove the customerSessionRequest from the DAO
            if (BooleanUtils.isTrue(request.getCreateSessionRequestData().isDisableRetryOnFailure())) {
                log.info("Request {} has been marked to be not retried, moving to FAILED.", request);
                handleFailure(request,  CreateSessionFailureReason.RETRY_DISABLED, dcvSessionOpt);
            }
            else if (request.getNumberOfAttempts() > mBrokerConfiguration.getApiRetryMaximumAttempts(BrokerAPI.CREATE_SESSIONS)) {
                log.info("Request {} has reached the maximum number of attempts [{}], moving to FAILED.", request, mBrokerConfiguration.getApiRetryMaximumAttempts(BrokerAPI.CREATE_SESSIONS));
                handleFailure(request,  CreateSessionFailureReason.MAX_RETRY_REACHED, dcvSessionOpt);
            }
            //If the createRequest is enqueued for too long then fail it
            else if (request.getCreationDate() != null &&
                Duration.between(request.getCreationDate(), Instant.now()).compareTo(mBrokerConfiguration.getMaxEnqueueCreateSessionDuration()) > 0)
            {
                log.info("Agent Request {} is enqueued for more than {}, moving to failure.", request, mBrokerConfiguration.getMaxEnqueueCreateSessionDuration());
                handleFailure(request, CreateSessionFailureReason.ENQUEUED_FOR_TOO_LONG, dcvSessionOpt);
            }
            else {
                requestsToRetry.add(request);
            }
        }

        if (!requestsToBeRemoved.isEmpty()) {
            mCreateSessionCustomerRequestDao.removeByKeys(requestsToBeRemoved);
            log.info("Removed {} requests.", requestsToBeRemoved.size());
        }

        //Now let's try to place all the requests we want to retry
        List<PlaceSessionResponse> placeSessionResponses = placeSessions(requestsToRetry);

        //Retry each placed request and update its number of attempts
        int idx = 0;
        for (PlaceSessionResponse placeSessionResponse : placeSessionResponses) {
            CreateSessionCustomerRequest requestToRetry = requestsToRetry.get(idx);

            //Only handle the retry if the input request and the place session response are the same.
            if (placeSessionResponse.getPlaceSessionRequest().getCreateSessionRequestData()
                ==  requestToRetry.getCreateSessionRequestData()) {
                handleRetryCreateSession(requestToRetry, placeSessionResponse);
            }
            else {
                log.error("Skipping retry for {} as the placer did not return the response in the same input order.", requestToRetry);
            }

            ++idx;
        }

        log.info("Sweep completed.");
    }

    /**
     * @param requestsToRetry                         What to place/retry
     * @return A {@link PlaceSessionResponse} list ordered as the input list
     * */
    private List<PlaceSessionResponse> placeSessions(List<CreateSessionCustomerRequest> requestsToRetry)
    {
        if (requestsToRetry.isEmpty()) {
            return Collections.emptyList();
        }

        List<PlaceSessionRequest> placeSessionRequests = requestsToRetry.stream()
                .map(data -> new PlaceSessionRequest(data.getCreateSessionRequestData(), data.getDcvSessionId()))
                .collect(Collectors.toList());
        List<PlaceSessionResponse> placeSessionResponses = mSessionPlacer.placeSessions(placeSessionRequests);

        if (placeSessionResponses.size() != requestsToRetry.size()) {
            throw new CreateSessionSweeperException(String.format("An error occurred placeSessionResponses.size()=%d != requestsToRetry.size()=%d.", placeSessionResponses.size(), requestsToRetry.size()));
        }

        return placeSessionResponses;
    }



    /**
     * Take care of retrying a session and updating the attempt counter.
     * */
    private void handleRetryCreateSession(CreateSessionCustomerRequest request, PlaceSessionResponse placeSessionResponse)
    {
        log.info("Request {} must be retried.", request);

        boolean shouldCreateSession = false;
        int numberOfAttempts = request.getNumberOfAttempts() + 1;

        Optional<DcvServer> targetDcvServer = placeSessionResponse.getDcvServer();

        if (placeSessionResponse.getTagExpressionParseError().isPresent()) {
            log.info("A placement error occurred: {}.", placeSessionResponse.getTagExpressionParseError().get());
        }
        else if (targetDcvServer.isPresent()) {
            if (isDcvServerValid(targetDcvServer.get())) {
                request.setLastSubmitDate(Instant.now());
                shouldCreateSession = true;
            }
            else {
                log.error("The dcvServer {} is not valid, skipping.", targetDcvServer);
            }
        }
        else {
            // If the request is enqueued we do not increase the attempt number
            if (BooleanUtils.isTrue(request.getCreateSessionRequestData().isEnqueueRequest())) {
                numberOfAttempts = request.getNumberOfAttempts();
            }

            log.info("Cannot retry because : {}, skipping.", CreateSessionApiMessage.NO_DCV_SERVER_FOUND);
        }

        //Store the updated number of attempts.
        // If isEnqueueRequest is true and no server was found then numberOfAttempts = request.getNumberOfAttempts();
        request.setNumberOfAttempts(numberOfAttempts);
        mCreateSessionCustomerRequestDao.update(request);

        if (shouldCreateSession) {
            mDcvSessionBusinessObject.retryCreateSession(targetDcvServer.get(), request.getDcvSessionId(), request.getAgentRequestId(), request.getCreateSessionRequestData());
            log.info("Create session api request {} for agent request {} retried.", request.getCustomerRequestId(), request.getAgentRequestId());
        }
    }

    private void handleFailure(CreateSessionCustomerRequest request, CreateSessionFailureReason reason, Optional<DcvSession> dcvSessionOpt)
    {
        //Set the delete date of the session to now and mark it deleted
        if (dcvSessionOpt.isPresent()) {
            DcvSession dcvSession = dcvSessionOpt.get();
            DcvSessionBrokerReservedProperties brokerReservedProperties =
                    Optional.ofNullable(dcvSession.getBrokerReservedProperties())
                            .orElse(new DcvSessionBrokerReservedProperties());
            brokerReservedProperties.withDeletedTime(System.currentTimeMillis())
                    .withStateReason(SessionStateReason.CREATE_SESSION_FAILED.getDescription(request.getCreateSessionAgentError()));
            dcvSession.setState(DcvSession.State.DELETED);
            dcvSession.setBrokerReservedProperties(brokerReservedProperties);
            mDcvSessionDao.updateSession(dcvSession);
            log.info("Session id {} set to {} due to create session failure.", dcvSession.getId(), DcvSession.State.DELETED);
        }
        mCreateSessionCustomerRequestDao.remove(request.getAgentRequestId());
        log.info("Removed customer request {} due to: {}.", request, reason);
    }

    private boolean isDcvServerValid(DcvServer dcvServer)
    {
        return (dcvServer.getBrokerReservedProperties() != null &&
            StringUtils.isNotBlank(dcvServer.getBrokerReservedProperties().getAgentId()) &&
            StringUtils.isNotBlank(dcvServer.getBrokerReservedProperties().getBrokerId())
        );
    }
}
