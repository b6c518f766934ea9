package dcv.sm.agent.handlers;

import static dcv.sm.js2p.DcvSession.State.CREATING;
import static dcv.sm.js2p.DcvSession.State.DELETED;
import static dcv.sm.js2p.DcvSession.State.READY;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;
import com.google.common.collect.Multiset.Entry;
import com.google.inject.Inject;

import dcv.sm.BrokerConfiguration;
import dcv.sm.agent.AgentManager;
import dcv.sm.agent.AgentSession;
import dcv.sm.dao.DcvHostDao;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.dao.InFlightCreateSessionDao;
import dcv.sm.dao.OwnerSessionCounterDao;
import dcv.sm.exceptions.InvalidDcvServerException;
import dcv.sm.js2p.BrokerMessage;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvServer.ServerState;
import dcv.sm.js2p.DcvServerBrokerReservedProperties;
import dcv.sm.js2p.DcvSession;
import dcv.sm.js2p.DcvSession.Substate;
import dcv.sm.js2p.DcvSessionBrokerReservedProperties;
import dcv.sm.js2p.Error;
import dcv.sm.js2p.ResponseResult;
import dcv.sm.js2p.SessionsUpdateRequest;
import dcv.sm.js2p.SessionsUpdateResponse;
import dcv.sm.model.DcvHostHolder;
import dcv.sm.model.DcvServerStatistics;
import dcv.sm.model.InFlightCreateSession;
import dcv.sm.model.OwnerSessionCounter;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Handles SessionUpdateRequest messages received by agents updating the database with the sessions managed by those agents
 */
@Slf4j
public class SessionsUpdateRequestHandler {


    private static final Long ZERO = 0L;
    /**
     * Graceful period offset to apply to the unknown session duration.<br/>
     * unknown session duration - GRACEFUL = mMinSessionUpdateInterval
     */
    private static final Duration GRACEFUL_UPDATE_PERIOD = Duration.ofMinutes(1);
    private final AgentManager mAgentManager;
    private final DcvSessionDao mDcvSessionDao;
    private final DcvServerDao mDcvServerDao;
    private final DcvHostDao mDcvHostDao;
    private final InFlightCreateSessionDao mInFlightCreateSessionDao;
    private final Duration mMinSessionUpdateInterval;
    private final Duration mDeleteSessionGracefulInterval;
    private final Duration mCreateSessionGracefulInterval;
    private final Duration mInFlightRequestGracefulInterval;
    private final boolean mIsDcvSessionSubstatesEnabled;
    private final OwnerSessionCounterDao mOwnerSessionCounterDao;

    @Inject
    public SessionsUpdateRequestHandler(BrokerConfiguration brokerConfiguration,
                                        AgentManager agentManager, DcvSessionDao dcvSessionDao, DcvServerDao dcvServerDao,
                                        InFlightCreateSessionDao inFlightCreateSessionDao, DcvHostDao dcvHostDao, OwnerSessionCounterDao ownerSessionCounterDao) {
        Preconditions.checkArgument(brokerConfiguration!=null, "broker configuration is null.");
        Preconditions.checkArgument(brokerConfiguration.getDeleteSessionGracefulDuration()!=null, "brokerConfiguration.getDeleteSessionGracefulDuration() is null.");
        Preconditions.checkArgument(brokerConfiguration.getCreateSessionGracefulDuration()!=null, "brokerConfiguration.getCreateSessionGracefulDuration() is null.");
        Preconditions.checkArgument(brokerConfiguration.getInFlightRequestGracefulDuration()!=null, "brokerConfiguration.getInFlightRequestGracefulDuration() is null.");
        Preconditions.checkArgument(agentManager != null, "agentManager is null.");
        Preconditions.checkArgument(dcvSessionDao != null, "dcvSessionDao is null.");
        Preconditions.checkArgument(dcvServerDao != null, "dcvServerDao is null.");
        Preconditions.checkArgument(inFlightCreateSessionDao != null, "inFlightCreateSessionDao is null.");
        Preconditions.checkArgument(dcvHostDao != null, "dcvHostDao is null.");
        Preconditions.checkArgument(ownerSessionCounterDao != null, "ownerSessionCounterDao is null.");

        mAgentManager = agentManager;
        mDcvSessionDao = dcvSessionDao;
        mDcvServerDao = dcvServerDao;
        mDcvHostDao = dcvHostDao;
        mInFlightCreateSessionDao = inFlightCreateSessionDao;

        final Duration minSessionUpdateInterval = brokerConfiguration.getUnknownSessionDuration().minus(GRACEFUL_UPDATE_PERIOD);
        if(minSessionUpdateInterval.isNegative()) {
            mMinSessionUpdateInterval = Duration.ofMillis(0L);
        } else {
            mMinSessionUpdateInterval = minSessionUpdateInterval;
        }
        mDeleteSessionGracefulInterval = brokerConfiguration.getDeleteSessionGracefulDuration();
        mCreateSessionGracefulInterval = brokerConfiguration.getCreateSessionGracefulDuration();
        mInFlightRequestGracefulInterval = brokerConfiguration.getInFlightRequestGracefulDuration();
        mIsDcvSessionSubstatesEnabled = brokerConfiguration.isDcvSessionSubstatesEnabled();
        mOwnerSessionCounterDao = ownerSessionCounterDao;
    }

    /**
     * @return the mMinSessionUpdateInterval
     */
    @VisibleForTesting
    Duration getMinSessionUpdateInterval() {
        return mMinSessionUpdateInterval;
    }

    /**
     * Updates sessions in database with the sessions received from an agent
     * @param sessionsUpdateRequest the update request
     * @param agentSession the agentSession
     */
    public void handle(SessionsUpdateRequest sessionsUpdateRequest, final AgentSession agentSession) {
        Preconditions.checkArgument(sessionsUpdateRequest != null, "sessionsUpdateRequest is null.");
        Preconditions.checkArgument(agentSession != null, "agentSession is null.");

        if(!isDcvServerValid(sessionsUpdateRequest.getDcvServer())) {
            //if dcv server is not valid do not continue but send an error response and log the error
            log.error("DcvServer {} is invalid. Skipping updated request from agent", sessionsUpdateRequest.getDcvServer());
            boolean success = false;
            SessionsUpdateResponse response = buildSessionsUpdateResponse(sessionsUpdateRequest.getRequestId(), success, Error.ErrorType.OTHER, "dcvServer is not valid");
            agentSession.sendMessage(new BrokerMessage().withSessionsUpdateResponse(response));
            return;
        }


        //prepare data for update
        if(sessionsUpdateRequest.getDcvSessions() == null) {
            sessionsUpdateRequest.setDcvSessions(Collections.emptyList());
        }

        final Multiset<String> sessionCountByOwner = HashMultiset.create();
        Set<String> freshDcvSessionIds = new HashSet<>();

        Map<String, DcvSession> dcvSessionsToUpdateById = new HashMap<>();
        DcvServer dcvServer = sessionsUpdateRequest.getDcvServer();
        int consoleSessions = 0;
        int virtualSessions = 0;

        for(DcvSession dcvSession : sessionsUpdateRequest.getDcvSessions()) {
            if(dcvSession!= null && StringUtils.isNotBlank(dcvSession.getId())) {
                freshDcvSessionIds.add(dcvSession.getId());
            }

            if(dcvSession!= null && StringUtils.isNotBlank(dcvSession.getOwner())) {
                sessionCountByOwner.add(dcvSession.getOwner());
            }

            if(!isSessionValid(dcvSession)) {
                log.error("DcvSession {} is invalid, removing...", dcvSession);
                continue;
            }

            dcvSessionsToUpdateById.put(dcvSession.getId(), dcvSession);
            switch(dcvSession.getType()) {
            case CONSOLE:
                consoleSessions++;
                break;
            case VIRTUAL:
                virtualSessions++;
                break;
            default:
                log.warn("Session type {} is invalid", dcvSession.getType());
                break;
            }

            // dcv session update
            final String dcvServerId = dcvServer.getId();
            if (mIsDcvSessionSubstatesEnabled && dcvSession.getSubstate() == Substate.PENDING_PREPARATION) {
                dcvSession.setState(CREATING);
            } else {
                dcvSession.setState(READY);
                dcvSession.setSubstate(null);
            }
            dcvSession.setBrokerReservedProperties(new DcvSessionBrokerReservedProperties().withDcvServerId(dcvServerId));
            dcvSession.getBrokerReservedProperties().setLastUpdatedTime(System.currentTimeMillis());
        }

        log.info("Server {} has {} virtual sessions and {} console sessions", dcvServer.getId(), virtualSessions, consoleSessions);
        DcvServerStatistics dcvServerStatistics = new DcvServerStatistics(consoleSessions, virtualSessions);
        mAgentManager.registerAgentIfAbsent(dcvServer, agentSession, dcvServerStatistics);

        updateDcvServerHostAndTags(dcvServer);

        updateDcvServerStatsAndSessionsOwnerStats(dcvServer.getId(), freshDcvSessionIds, dcvServerStatistics, sessionCountByOwner);

        //update db
        if(dcvServer.getServerState() == ServerState.READY) {
            //update sessions only if the server is in a READY state
            deleteOldSessionsAndUpdateSessionsInRequest(freshDcvSessionIds, dcvSessionsToUpdateById, sessionsUpdateRequest.getDcvServer().getId());
        }

        log.info("Updated {} session successfully for agent {}.", dcvSessionsToUpdateById.size(), agentSession.getAgentId());
        boolean success = true;
        SessionsUpdateResponse response = buildSessionsUpdateResponse(sessionsUpdateRequest.getRequestId(), success);
        agentSession.sendMessage(new BrokerMessage().withSessionsUpdateResponse(response));
        log.info("SessionsUpdateResponse {} sent to agent {}.", success?"success":"error", agentSession.getAgentId());
   }

    /**
     * Updates dcv server host and tags
     * @param dcvServer the dcvServer
     */
    private void updateDcvServerHostAndTags(DcvServer dcvServer) {
        long loggedUserCount = 0;
        if(dcvServer.getDcvHost()!=null) {
            DcvHostHolder dcvHostHolder = new DcvHostHolder(dcvServer.getId(), dcvServer.getDcvHost());
            mDcvHostDao.updateDcvHost(dcvHostHolder);
            log.info("Updated host for dcv server id {}.", dcvServer.getId());
            log.debug("Updated host for dcv server id {}. {}.", dcvServer.getId(), dcvHostHolder);
            loggedUserCount = CollectionUtils.size(dcvServer.getDcvHost().getLoggedInUsers());
        }

        if(dcvServer.getTags()!=null) {
            //update the logged user count stats fields at the same time as tags
            mDcvServerDao.updateDcvServerTagsAndLoggedUserCount(dcvServer.getId(), dcvServer.getTags(), loggedUserCount);
            log.info("Updated tags for dcv server id {}.", dcvServer.getId());
            log.debug("Updated tags for dcv server id {}. tags: {}.", dcvServer.getId(), dcvServer.getTags());
        }
    }

    /**
     * Remove in-flight objects corresponding and updates dcv cached server statistics
     * @param dcvServerId the dcv server id
     * @param dcvSessionIds the session ids set
     * @param dcvServerStatistics the statistics
     * @param sessionCountByOwner {@link Multiset} of the session count for every owner
     */
    private void updateDcvServerStatsAndSessionsOwnerStats(String dcvServerId, Set<String> dcvSessionIds, DcvServerStatistics dcvServerStatistics, Multiset<String> sessionCountByOwner) {
        Optional<DcvServer> dcvServerInCache = mDcvServerDao.get(dcvServerId);
        if(!dcvServerInCache.isPresent()) {
            log.warn("Dcv server {} not found in cache. Cannot update statistics.", dcvServerId);
            return;
        }

        DcvServerBrokerReservedProperties dcvServerPropertiesInCache = dcvServerInCache.get().getBrokerReservedProperties();
        if(dcvServerPropertiesInCache == null) {
            throw new InvalidDcvServerException("Dcv server " + dcvServerInCache.get() + " does not have the broker properties set. Cannot continue.");
        }

        Collection<InFlightCreateSession> inFlightRequests = mInFlightCreateSessionDao.getInFlightListByDcvServerId(dcvServerId);

        Set<String> inFlightRequestToRemove = new HashSet<>();
        int inFlightConsoleSessionCount = 0;
        int inFlightVirtualSessionCount = 0;
        final Instant cutoff = Instant.now().minus(mInFlightRequestGracefulInterval);
        for(InFlightCreateSession inFlightRequest : inFlightRequests) {
            if(inFlightRequest.getRequestTime() != null && !inFlightRequest.getRequestTime().isBefore(cutoff)) {
                if(dcvSessionIds.contains(inFlightRequest.getDcvSessionId())) {
                    log.debug("{} selected for removal because present in updated sessions. Cutoff is {}.", inFlightRequest, cutoff);
                    inFlightRequestToRemove.add(inFlightRequest.getDcvSessionId());
                } else {
                    log.info("In-flight request not complete found: {}.", inFlightRequest);
                    if(inFlightRequest.getSessionType() == DcvSession.Type.CONSOLE) {
                        inFlightConsoleSessionCount++;
                    } else {
                        inFlightVirtualSessionCount++;
                    }
                    sessionCountByOwner.add(inFlightRequest.getDcvSessionOwner());
                }
            } else {
                log.debug("{} selected for removal. Cutoff is {}.", inFlightRequest, cutoff);
                inFlightRequestToRemove.add(inFlightRequest.getDcvSessionId());
            }
        }
        log.info("Found console and virtual in-flight for dcv server: ({}, {}, {})", inFlightConsoleSessionCount, inFlightVirtualSessionCount, dcvServerId);

        mInFlightCreateSessionDao.removeByKeys(inFlightRequestToRemove);
        log.info("Removed {} in-flight create session requests.", inFlightRequestToRemove.size());

        long consoleCountDelta = dcvServerStatistics.getConsoleSessionCount() + inFlightConsoleSessionCount
                - MoreObjects.firstNonNull(dcvServerPropertiesInCache.getConsoleSessionCount(), ZERO);

        long virtualCountDelta = dcvServerStatistics.getVirtualSessionCount() + inFlightVirtualSessionCount
                - MoreObjects.firstNonNull(dcvServerPropertiesInCache.getVirtualSessionCount(), ZERO);

        mDcvServerDao.updateDcvServerStatistics(dcvServerId, consoleCountDelta, virtualCountDelta);
        log.info("Updated dcv server statistics: consoleDelta={}, virtualDelta={}, oldConsole={}, oldVirtual={}, dcvServerId={}",
                consoleCountDelta, virtualCountDelta, dcvServerPropertiesInCache.getConsoleSessionCount(), dcvServerPropertiesInCache.getVirtualSessionCount(), dcvServerId);

        updateOwnersStats(dcvServerId, sessionCountByOwner);
    }

    /**
     * Updates owner stats
     * @param dcvServerId the dcv server id
     * @param sessionCountByOwner {@link Multiset} of the count for every owner
     */
    private void updateOwnersStats(String dcvServerId, Multiset<String> sessionCountByOwner) {
        log.info("Updating owner stats.");
        Collection<OwnerSessionCounter> countersInCache = mOwnerSessionCounterDao.getAllByDcvServerId(dcvServerId);

        final Multiset<String> countersInCacheToUpdateMultiset = HashMultiset.create();
        long countersUpdated = 0;
        //if an owner is not present on the multiset to update remove it from the cache
        for(OwnerSessionCounter counterInCache : countersInCache) {
            if(!sessionCountByOwner.contains(counterInCache.getOwner())) {
                boolean success = mOwnerSessionCounterDao.remove(counterInCache.getOwner(), counterInCache.getDcvServerId(), counterInCache);
                log.info("Attempted owner virtual session counter removal of {}, success: {}.", counterInCache.getId(), success);
            } else {
                countersInCacheToUpdateMultiset.add(counterInCache.getOwner(), counterInCache.getSessionCount().intValue());
            }
        }

        //for every owner in the multiset update the counter
        for (Entry<String> entry : sessionCountByOwner.entrySet()) {
            String owner = entry.getElement();
            int counterDelta = entry.getCount() - countersInCacheToUpdateMultiset.count(owner);
            long updatedCount = mOwnerSessionCounterDao.updateCounter(owner, dcvServerId, counterDelta);
            log.debug("Updated owner session counter {}/{}, updatedCount: {}.", owner, dcvServerId, updatedCount);
            countersUpdated += updatedCount;
        }

        log.info("Updated {} owner virtual session counters.", countersUpdated);
    }

    /**
     * @param dcvSession1 first dcv session
     * @param dcvSession2 second dcv session
     * @return true if the two dcv sessions share the same properties except the {@link DcvSessionBrokerReservedProperties}
     */
    private boolean areSessionsEquals(DcvSession dcvSession1, DcvSession dcvSession2) {
        DcvSessionBrokerReservedProperties brokerReservedProperties1 = dcvSession1.getBrokerReservedProperties();
        DcvSessionBrokerReservedProperties brokerReservedProperties2 = dcvSession2.getBrokerReservedProperties();

        dcvSession1.setBrokerReservedProperties(null);
        dcvSession2.setBrokerReservedProperties(null);

        boolean areEquals = dcvSession1.equals(dcvSession2);

        dcvSession1.setBrokerReservedProperties(brokerReservedProperties1);
        dcvSession2.setBrokerReservedProperties(brokerReservedProperties2);

        return areEquals;
    }

    /**
     * Removes the dcvSessionInDb from the map of sessions to update if it is in delete state and the state changes were done upon receiving the update from agent
     * @param dcvSessionInDb the dcv session as present in the db
     * @param dcvSessionsInRequestToUpdateById map of dcv session to update by their id
     */
    private void removeDcvSessionFromUpdatableIfInDeleteInGracefulPeriod(DcvSession dcvSessionInDb, Map<String, DcvSession> dcvSessionsInRequestToUpdateById) {
        if(dcvSessionInDb.getState() != DELETED) {
            return;
        }

        DcvSession dcvSessionInRequestToUpdate = dcvSessionsInRequestToUpdateById.get(dcvSessionInDb.getId());
        if(dcvSessionInRequestToUpdate == null ||
            dcvSessionInDb.getBrokerReservedProperties() == null ||
            dcvSessionInDb.getBrokerReservedProperties().getDeletedTime() == null) {
            return;
        }

        Duration elapsedFromDelete = Duration.ofMillis(System.currentTimeMillis() - dcvSessionInDb.getBrokerReservedProperties().getDeletedTime());
        if(mDeleteSessionGracefulInterval.minus(elapsedFromDelete).isNegative()) {
            log.debug("Dcv session {} is deleted before the graceful period {}ms. Updating.", dcvSessionInRequestToUpdate.getId(), mDeleteSessionGracefulInterval.toMillis());
        } else {
            dcvSessionsInRequestToUpdateById.remove(dcvSessionInRequestToUpdate.getId());
            log.debug("Dcv session {} is deleted during the graceful period {}ms. Skipping update.", dcvSessionInRequestToUpdate.getId(), mDeleteSessionGracefulInterval.toMillis());
        }
    }

    /**
     * Removes the dcvSessionInDb from the map of sessions to update if it is unchanged and was last changed recently
     * @param dcvSessionInDb the dcv session as present in the db
     * @param dcvSessionsInRequestToUpdateById map of dcv session to update by their id
     */
    private void removeDcvSessionFromUpdatableIfUnchanged(DcvSession dcvSessionInDb, Map<String, DcvSession> dcvSessionsInRequestToUpdateById) {
        DcvSession dcvSessionInRequestToUpdate = dcvSessionsInRequestToUpdateById.get(dcvSessionInDb.getId());
        if(dcvSessionInRequestToUpdate == null ||
            dcvSessionInDb.getBrokerReservedProperties() == null ||
            dcvSessionInDb.getBrokerReservedProperties().getLastUpdatedTime() == null ||
            !areSessionsEquals(dcvSessionInDb, dcvSessionInRequestToUpdate)) {
            return;
        }

        Duration elapsedFromLastUpdate = Duration.ofMillis(dcvSessionInRequestToUpdate.getBrokerReservedProperties().getLastUpdatedTime() -
                dcvSessionInDb.getBrokerReservedProperties().getLastUpdatedTime());
        if(mMinSessionUpdateInterval.minus(elapsedFromLastUpdate).isNegative()) {
            log.debug("Dcv session {} is equal to dcv session in db but not updated in the last {}ms. Updating.", dcvSessionInRequestToUpdate.getId(), mMinSessionUpdateInterval.toMillis());
        } else {
            dcvSessionsInRequestToUpdateById.remove(dcvSessionInRequestToUpdate.getId());
            log.debug("Dcv session {} is equal to dcv session in db and updated in the last {}ms. Skipping update.", dcvSessionInRequestToUpdate.getId(), mMinSessionUpdateInterval.toMillis());
        }
    }

    /**
     * Finds sessions that were not received from an agent, are not deleted and are not in the create graceful period
     * in order to move them to deleted state, then updates them together with the sessions in the request
     * @param freshDcvSessionIds the fresh dcv sessions ids set from the agent update
     * @param dcvSessionsInRequestToUpdateById the update requests received by the agent
     * @param dcvServerId the id of the dcv server
     */
    private void deleteOldSessionsAndUpdateSessionsInRequest(Set<String> freshDcvSessionIds,
                                                             Map<String, DcvSession> dcvSessionsInRequestToUpdateById, String dcvServerId) {

        Collection<DcvSession> dcvSessionsToUpdate = new ArrayList<>(freshDcvSessionIds.size());
        Collection<DcvSession> dcvSessionsInDb = mDcvSessionDao.getSessionListByDcvServerId(dcvServerId);

        for(DcvSession dcvSessionInDb : dcvSessionsInDb) {
            //removes from the list things that will not be updated
            if(!freshDcvSessionIds.contains(dcvSessionInDb.getId()) &&
                DELETED != dcvSessionInDb.getState() &&
                !isSessionInCreateGracefulPeriod(dcvSessionInDb)) {
                //not fresh session we want to set as deleted

                if(dcvSessionInDb.getBrokerReservedProperties() == null) {
                    dcvSessionInDb.setBrokerReservedProperties(new DcvSessionBrokerReservedProperties());
                }
                dcvSessionInDb.getBrokerReservedProperties().setLastUpdatedTime(System.currentTimeMillis());
                dcvSessionInDb.getBrokerReservedProperties().setDeletedTime(System.currentTimeMillis());
                dcvSessionInDb.setState(DELETED);

                dcvSessionsToUpdate.add(dcvSessionInDb);
                log.info("Dcv session {} will be moved to deleted state because absent in agent update.", dcvSessionInDb.getId());
            } else {
                //remove this update if it is a previously known session that is the same with the fresh and was recently updated
                //and can be safely skipped
                removeDcvSessionFromUpdatableIfUnchanged(dcvSessionInDb, dcvSessionsInRequestToUpdateById);
                //remove this update if it is a session is already set to deleted and the state changes were done in the graceful period
                removeDcvSessionFromUpdatableIfInDeleteInGracefulPeriod(dcvSessionInDb, dcvSessionsInRequestToUpdateById);
            }

            //in any other case do not change something and the update from the agent will be processed
        }

        int dcvSessionToDeleteCount = dcvSessionsToUpdate.size();
        log.debug("Moving old sessions {} for dcv server {} to delete state.", dcvSessionsToUpdate, dcvServerId);
        log.debug("Updating sessions {} in request.", dcvSessionsInRequestToUpdateById.values());
        dcvSessionsToUpdate.addAll(dcvSessionsInRequestToUpdateById.values());

        if(!dcvSessionsToUpdate.isEmpty()) {
            mDcvSessionDao.updateSessions(dcvSessionsToUpdate);
            log.info("Moved {} old session/s to delete state.", dcvSessionToDeleteCount);
        }
    }

    /**
     * Returns whether the dcv session is in READY state and created recently (maximum mCreateSessionGracefulInterval before)
     * @param dcvSession the dcv session to evaluate
     * @return boolean
     */
    private boolean isSessionInCreateGracefulPeriod(DcvSession dcvSession) {
        if(StringUtils.isBlank(dcvSession.getCreationTime()) || dcvSession.getState() != READY) {
            return false;
        }

        long creationTime;
        try {
            creationTime = Long.parseLong(dcvSession.getCreationTime());
        } catch(Exception e) {
            log.error("{} is not a valid dcv session creation time.", dcvSession.getCreationTime());
            return false;
        }

        Duration elapsedFromCreate = Duration.ofMillis(System.currentTimeMillis() - creationTime);

        if(mCreateSessionGracefulInterval.minus(elapsedFromCreate).isNegative()) {
            log.debug("Dcv session {} is created before the graceful period {}ms.", dcvSession.getId(), mCreateSessionGracefulInterval.toMillis());
            return false;
        }

        log.info("The dcv session {} is created in graceful period. Skipping delete update.", dcvSession.getId());
        return true;
    }

    /**
     * Builds a sessions update response without error
     * @param requestId the requestId of the communication
     * @param success the success operation
     * @return session update response
     */
    private SessionsUpdateResponse buildSessionsUpdateResponse(final String requestId, final boolean success) {
        return buildSessionsUpdateResponse(requestId, success, null, null);
    }

    /**
     * Builds a session update response with an optional error
     * @param requestId the requestId of the communication
     * @param success the success operation
     * @param errorType the type of the error
     * @param errorDescription the error description
     * @return session update response
     */
    private SessionsUpdateResponse buildSessionsUpdateResponse(
            final String requestId, final boolean success,
            final Error.ErrorType errorType,
            final String errorDescription) {
        SessionsUpdateResponse response = new SessionsUpdateResponse()
        .withRequestId(requestId)
        .withResult(new ResponseResult().withSuccess(success));

        if(errorType != null) {
            response.getResult().withError(new Error().withErrorType(errorType).withDescription(errorDescription));
        }

        return response;
    }

    /**
     * Validates a dcv session
     * @param dcvSession the dcv session to validate
     * @return true if the dcv session is valid, false otherwise
     */
    private boolean isSessionValid(DcvSession dcvSession) {
        return dcvSession != null && StringUtils.isNotBlank(dcvSession.getId()) && dcvSession.getType() != null && StringUtils.isNotBlank(dcvSession.getOwner());
    }


    private boolean isDcvServerValid(DcvServer dcvServer) {
        return dcvServer != null && StringUtils.isNotBlank(dcvServer.getId()) && dcvServer.getServerState() != null;
    }
}
