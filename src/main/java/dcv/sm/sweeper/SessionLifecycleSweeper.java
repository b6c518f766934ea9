/*
 * Finds the sessions stored for the local node and cleans them up page by page. A DELETED session
 * is removed once its retention time has passed. A READY session that has not been updated within
 * the configured window is moved to UNKNOWN. Decisions are gathered over all pages first and then
 * applied in at most two batch calls: one removal by id and one update. Each session is checked
 * for deletion first, so the UNKNOWN check only sees sessions that are not being deleted.
 */
package dcv.sm.sweeper;

import static com.google.common.base.Preconditions.checkArgument;
import static dcv.sm.js2p.DcvSession.State.DELETED;
import static dcv.sm.js2p.DcvSession.State.READY;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.dao.PaginatedQueryRequest;
import dcv.sm.dao.PaginatedQueryResponse;
import dcv.sm.js2p.DcvSession;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

/**
 * This class is responsible for deleting the DCV sessions that are in DELETED state
 * after a configurable amount of time from when the deletion occurred, and for moving
 * READY sessions that have not been updated for a configurable amount of time to UNKNOWN.
 *
 */
@Slf4j
public class SessionLifecycleSweeper implements Sweeper {
    private final DcvSessionDao mDcvSessionDao;
    private final BrokerConfiguration mBrokerConfiguration;

    /**
     * Both dependencies are required; checkArgument throws IllegalArgumentException when either is
     * null, so no sweep can run without them.
     */
    @Inject
    public SessionLifecycleSweeper(final BrokerConfiguration brokerConfiguration,
                                   final DcvSessionDao dcvSessionDao) {
        checkArgument(brokerConfiguration != null, "brokerConfiguration is null");
        checkArgument(dcvSessionDao != null, "dcvSessionDao is null");
        mBrokerConfiguration = brokerConfiguration;
        mDcvSessionDao = dcvSessionDao;
    }

    /**
     * Scans DCV sessions and applies a specific business logic to identify the sessions that must be deleted
     * or marked as unknown.
     */
    @Override
    public void sweep() {
        log.info("Starting to sweep.");
        // A set keeps each id only once, even if the same session shows up on more than one page.
        final Set<String> dcvSessionsToDelete = new HashSet<>();
        final List<DcvSession> dcvSessionsToUpdate = new ArrayList<>();

        PaginatedQueryResponse<DcvSession> response = null;
        // The null response makes the first query run with no token; later queries pass the
        // previous page's token until a page comes back without one.
        while (response == null || response.getNextTokenAttributes().isPresent()) {
            final PaginatedQueryRequest request = new PaginatedQueryRequest();
            if (response != null) {
                request.withNextTokenAttributes(response.getNextTokenAttributes().get());
            }
            response = mDcvSessionDao.getSessionListOnLocalNode(request);
            for (DcvSession dcvSession : response.getItems()) {
                if (shouldDeleteDcvSession(dcvSession)) {
                    dcvSessionsToDelete.add(dcvSession.getId());
                    log.info("Dcv session {} marked for deletion.", dcvSession.getId());
                } else if (shouldTransitionToUnknownDcvSession(dcvSession)) {
                    // Only the in-memory object changes here; nothing is saved until
                    // updateSessions runs after all pages are read.
                    dcvSession.setState(DcvSession.State.UNKNOWN);
                    dcvSessionsToUpdate.add(dcvSession);
                    log.info("Dcv session {} marked as unknown.", dcvSession.getId());
                }
            }
        }

        // Empty batches are skipped, so a sweep that finds nothing makes no write calls.
        if (!dcvSessionsToDelete.isEmpty()) {
            mDcvSessionDao.removeByKeys(dcvSessionsToDelete);
            log.info("{} dcv session/s deleted.", dcvSessionsToDelete.size());
        }

        if (!dcvSessionsToUpdate.isEmpty()) {
            mDcvSessionDao.updateSessions(dcvSessionsToUpdate);
            log.info("{} dcv session/s updated", dcvSessionsToUpdate.size());
        }

        log.info("Sweep completed.");
    }

    private boolean shouldDeleteDcvSession(DcvSession dcvSession) {

        if (DELETED != dcvSession.getState()) {
            log.trace("Skipping session {} because is not in {} state.", dcvSession.getId(), DELETED);
            return false;
        }

        // With no deletion timestamp the retention time cannot be measured, so such a session is
        // removed at once.
        if (dcvSession.getBrokerReservedProperties() == null
                || dcvSession.getBrokerReservedProperties().getDeletedTime() == null) {
            log.info("Deleting session {} because it is in {} state and deleted timestamp is not present.", dcvSession.getId(), DELETED);
            return true;
        }

        final Instant dcvSessionDeletedTime = Instant.ofEpochMilli(dcvSession.getBrokerReservedProperties().getDeletedTime());
        // The session is removed only once more time than the configured duration has passed. With
        // a 60 minute duration and a deletion 90 minutes ago, 60 − 90 = −30 is negative, so it
        // returns true. At exactly 60 minutes the result is zero, not negative, so it returns
        // false.
        return mBrokerConfiguration
                .getDeleteSessionDuration()
                .minus(Duration.between(dcvSessionDeletedTime, Instant.now()))
                .isNegative();
    }

    private boolean shouldTransitionToUnknownDcvSession(final DcvSession dcvSession) {
        if (dcvSession.getState() != READY) {
            return false;
        }

        // Unlike deletion, a missing last-update timestamp leaves the session READY rather than
        // acting on it.
        if (dcvSession.getBrokerReservedProperties() == null
                || dcvSession.getBrokerReservedProperties().getLastUpdatedTime() == null) {
            log.info("Dcv session {} has no last update timestamp, skipping unknown check.", dcvSession.getId());
            return false;
        }

        final Instant dcvSessionLastUpdate = Instant.ofEpochMilli(dcvSession.getBrokerReservedProperties().getLastUpdatedTime());
        // Same arithmetic as the deletion check: a 5 minute duration and a last update 6 minutes
        // ago gives −1 minute, so the session moves to UNKNOWN.
        return mBrokerConfiguration.getUnknownSessionDuration()
                .minus(Duration.between(dcvSessionLastUpdate, Instant.now()))
                .isNegative();
    }
}
