/*
 * Cleans up the DCV servers stored on the local node. Each sweep walks every node-local server: it
 * first deletes UNKNOWN sessions on servers that have stayed UNREACHABLE_AGENT too long. It then
 * decides for each server whether to queue it for removal, move a stale READY server to
 * UNREACHABLE_AGENT and its sessions to unknown, or park an invalid server in MAINTENANCE.
 * Removals are gathered into one id set and applied after the loop, to owner session counters,
 * hosts and servers in that order. Each time check compares now minus the server's last-updated
 * time against a duration from BrokerConfiguration, and a server with any missing broker-reserved
 * field counts as invalid.
 */
package dcv.sm.sweeper;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.DcvHostDao;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.dao.OwnerSessionCounterDao;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvSession;
import dcv.sm.utils.AgentUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * DcvServerSweeper scans all local {@link DcvServer} and deletes the invalid ones (missing data) and the ones that
 * have not been ready for too long, as long as no dcv session is running on them. It also moves stale ready servers
 * to UNREACHABLE_AGENT and invalid servers to MAINTENANCE.
 */
@Slf4j
public class DcvServerSweeper implements Sweeper {

    /**
     * Supplies the three durations that gate the unreachable transition, stale-server removal and
     * unknown-session deletion.
     */
    private final BrokerConfiguration mBrokerConfiguration;
    private final DcvServerDao mDcvServerDao;
    private final DcvSessionDao mDcvSessionDao;
    private final DcvHostDao mDcvHostDao;
    private final OwnerSessionCounterDao mOwnerSessionCounterDao;

    @Inject
    public DcvServerSweeper(BrokerConfiguration brokerConfiguration,
                            DcvServerDao dcvServerDao,
                            DcvSessionDao dcvSessionDao,
                            DcvHostDao dcvHostDao,
                            OwnerSessionCounterDao ownerSessionCounterDao) {
        // Each null dependency is rejected here with IllegalArgumentException, so the sweep
        // methods never check the fields for null.
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(dcvServerDao != null, "dcvServerDao is null.");
        Preconditions.checkArgument(dcvSessionDao != null, "dcvSessionDao is null.");
        Preconditions.checkArgument(dcvHostDao != null, "dcvHostDao is null.");
        Preconditions.checkArgument(ownerSessionCounterDao != null, "ownerSessionCounterDao is null.");

        mBrokerConfiguration = brokerConfiguration;
        mDcvServerDao = dcvServerDao;
        mDcvSessionDao = dcvSessionDao;
        mDcvHostDao = dcvHostDao;
        mOwnerSessionCounterDao = ownerSessionCounterDao;
    }

    @Override
    public void sweep() {
        log.info("Starting to sweep.");

        Collection<DcvServer> dcvServers = mDcvServerDao.getAllNodeLocal();

        log.info("Processing {} dcv servers.", dcvServers.size());

        Set<String> dcvServerIdsToRemove = new HashSet<>();
        for (DcvServer dcvServer : dcvServers) {
            log.debug("Processing dcv server {}.", dcvServer);

            // Runs before the removal check, so on a long-unreachable server the UNKNOWN sessions
            // are deleted before shouldRemoveDcvServer counts the sessions still active on it.
            if (shouldRemoveUnknownSessions(dcvServer)) {
                removeUnknownDcvSessions(dcvServer.getId());
            }
            // The branches are exclusive: a server queued for removal is neither transitioned nor
            // put into maintenance in this pass.
            if (shouldRemoveDcvServer(dcvServer)) {
                dcvServerIdsToRemove.add(dcvServer.getId());
            } else if (shouldTransitionToUnreachableDcvServer(dcvServer)) {
                // The server state is stored first, then its sessions are marked unknown through
                // AgentUtils.
                dcvServer.setServerState(DcvServer.ServerState.UNREACHABLE_AGENT);
                mDcvServerDao.updateDcvServer(dcvServer);

                AgentUtils.updateSessionsToUnknown(dcvServer, mDcvSessionDao);
                log.info("Dcv Server state updated to {} for dcv server {}.",
                        DcvServer.ServerState.UNREACHABLE_AGENT, dcvServer.getId());
            } else {
                // Only an invalid server whose removal was blocked by active sessions reaches this
                // check, because valid servers never count as invalid and invalid ones without
                // sessions were queued above; such a server is kept but put into MAINTENANCE.
                if (isDcvServerInvalid(dcvServer)) {
                    dcvServer.setServerState(DcvServer.ServerState.MAINTENANCE);
                    mDcvServerDao.updateDcvServer(dcvServer);
                    log.info("Dcv Server state updated to {} for dcv server {}.",
                            DcvServer.ServerState.MAINTENANCE, dcvServer.getId());
                }
            }
        }

        // Removal waits until the loop ends; owner session counters are dropped one id at a time,
        // then hosts and servers are removed in bulk by the same ids.
        if (!dcvServerIdsToRemove.isEmpty()) {
            dcvServerIdsToRemove.forEach(mOwnerSessionCounterDao::removeByDcvServerId);
            log.info("Removed owner virtual session counters.");
            mDcvHostDao.removeByKeys(dcvServerIdsToRemove);
            log.info("Removed {} dcv hosts.", dcvServerIdsToRemove.size());
            mDcvServerDao.removeByKeys(dcvServerIdsToRemove);
            log.info("Removed {} dcv servers.", dcvServerIdsToRemove.size());
        } else {
            log.info("No dcv servers to remove.");
        }

        log.info("Sweep completed.");
    }

    private boolean shouldTransitionToUnreachableDcvServer(DcvServer dcvServer) {
        // The validity check comes first because it guarantees brokerReservedProperties and its
        // boxed lastUpdatedTime are non-null before they are unboxed below.
        if (dcvServer.getServerState() != DcvServer.ServerState.READY || isDcvServerInvalid(dcvServer)) {
            return false;
        }
        Instant dcvServerLastUpdate = Instant.ofEpochMilli(dcvServer.getBrokerReservedProperties().getLastUpdatedTime());
        // True once the time since the last update exceeds the maintenance duration: with 60s
        // configured and 90s elapsed, 60s minus 90s is -30s, which is negative; at exactly 60s the
        // difference is zero and the server stays READY.
        return mBrokerConfiguration.getMaintenanceDcvServerDuration().minus(Duration.between(dcvServerLastUpdate, Instant.now())).isNegative();
    }

    /**
     * Invalid servers are removed unless they still host sessions, valid READY servers are never
     * removed, and other valid servers are removed once stale and free of active sessions.
     */
    private boolean shouldRemoveDcvServer(DcvServer dcvServer) {
        if (isDcvServerInvalid(dcvServer)) {
            log.info("DcvServer {} is invalid.", dcvServer);

            int sessionRunningOnDcvServer = getActiveDcvSessionCountFor(dcvServer.getId());
            if (sessionRunningOnDcvServer > 0) {
                log.info("Cannot remove dcv server {}, {} dcv sessions running on it.", dcvServer.getId(), sessionRunningOnDcvServer);
                return false;
            }

            log.info("Dcv server {} will be removed.", dcvServer);
            return true;
        }

        if (DcvServer.ServerState.READY == dcvServer.getServerState()) {
            // nothing more to do for this server
            return false;
        }

        // The server is valid but not ready: remove it if it has not been updated
        // within the configured duration and no sessions are running on it.
        long now = System.currentTimeMillis();
        // lastUpdatedTime is non-null here since invalid servers returned above. With one hour
        // configured, a server last updated two hours ago gives 7200000 > 3600000 and is removed
        // if it has no active sessions; at exactly one hour it is kept.
        if (now - dcvServer.getBrokerReservedProperties().getLastUpdatedTime() > mBrokerConfiguration.getDurationBeforeDeletingUnreachableDcvServer().toMillis()) {
            int sessionRunningOnDcvServer = getActiveDcvSessionCountFor(dcvServer.getId());
            if (sessionRunningOnDcvServer > 0) {
                log.info("Cannot remove stale dcv server {}, it has {} dcv sessions running.", dcvServer, sessionRunningOnDcvServer);
                return false;
            }
            log.info("Removing dcv server {}, no sessions running, it was not ready in the last {}ms.", dcvServer, mBrokerConfiguration.getDurationBeforeDeletingUnreachableDcvServer().toMillis());
            return true;
        }
        log.debug("Dcv server {} is in {} state but has been updated in the last {}ms.",
                dcvServer.getId(), dcvServer.getServerState(), mBrokerConfiguration.getDurationBeforeDeletingUnreachableDcvServer().toMillis());
        return false;
    }

    private boolean shouldRemoveUnknownSessions(DcvServer dcvServer) {
        long now = System.currentTimeMillis();
        // A null duration disables this cleanup; only valid UNREACHABLE_AGENT servers qualify, and
        // validity is checked before lastUpdatedTime is read.
        if (mBrokerConfiguration.getDurationBeforeDeletingSessionsUnreachableServer() != null
                && DcvServer.ServerState.UNREACHABLE_AGENT == dcvServer.getServerState()
                && !isDcvServerInvalid(dcvServer)) {
            log.info("Dcv server {} is in {} state and deleting sessions on unreachable servers is enabled.", dcvServer.getId(), dcvServer.getServerState());
            // Sessions are removed only when the time since the last update is strictly greater
            // than the configured duration.
            if (now - dcvServer.getBrokerReservedProperties().getLastUpdatedTime() > mBrokerConfiguration.getDurationBeforeDeletingSessionsUnreachableServer().toMillis()) {
                return true;
            }
            log.info("Dcv server {} is in {} state and deleting sessions on unreachable servers is enabled," +
                            " but has been updated in the last {}ms.",
                    dcvServer.getId(),
                    dcvServer.getServerState(),
                    mBrokerConfiguration.getDurationBeforeDeletingSessionsUnreachableServer().toMillis());
        }
        return false;
    }

    private int getActiveDcvSessionCountFor(String dcvServerId) {
        // The DAO result is copied so removeIf edits a private list; sessions in DELETED state are
        // not counted, so three sessions with one DELETED give 2.
        Collection<DcvSession> dcvSessions = new ArrayList<>(mDcvSessionDao.getSessionListByDcvServerId(dcvServerId));
        dcvSessions.removeIf(dcvSession -> dcvSession.getState() == DcvSession.State.DELETED);
        log.info("{} dcv sessions running on the dcv server {}.", dcvSessions.size(), dcvServerId);
        return dcvSessions.size();
    }

    private boolean isDcvServerInvalid(DcvServer dcvServer) {
        // The brokerReservedProperties null check comes first, so short-circuit evaluation reaches
        // the later getters only on a non-null object.
        return dcvServer.getBrokerReservedProperties() == null
                || dcvServer.getServerState() == null
                || dcvServer.getBrokerReservedProperties().getBrokerId() == null
                || dcvServer.getBrokerReservedProperties().getAgentId() == null
                || dcvServer.getBrokerReservedProperties().getLastUpdatedTime() == null
                || dcvServer.getBrokerReservedProperties().getVirtualSessionCount() == null
                || dcvServer.getBrokerReservedProperties().getConsoleSessionCount() == null
                || dcvServer.getBrokerReservedProperties().getSessionCount() == null;
    }

    private void removeUnknownDcvSessions(String dcvServerId) {
        Collection<DcvSession> dcvSessions = mDcvSessionDao.getSessionListByDcvServerId(dcvServerId);
        Set<String> dcvSessionsToDelete = new HashSet<>();
        // An empty list deletes nothing and still ends with a logged count of 0.
        if (dcvSessions.isEmpty()) {
            log.info("No dcv sessions found on dcv server {}.", dcvServerId);
            // Nothing to do
        } else {
            log.info("Removing dcv sessions on dcv server {}.", dcvServerId);
            for (DcvSession dcvSession : dcvSessions) {
                // Only sessions in UNKNOWN state are deleted; others on the same server stay.
                if (dcvSession.getState() == DcvSession.State.UNKNOWN) {
                    dcvSessionsToDelete.add(dcvSession.getId());
                    log.info("Dcv session {} marked for deletion.", dcvSession.getId());
                }
            }
        }

        // The DAO is called only when at least one session was marked.
        if (!dcvSessionsToDelete.isEmpty()) {
            mDcvSessionDao.removeByKeys(dcvSessionsToDelete);
        }
        log.info("{} dcv sessions deleted.", dcvSessionsToDelete.size());
    }
}
