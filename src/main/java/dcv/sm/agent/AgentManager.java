/*
 * Keeps an in-memory registry of connected agent sessions and the DCV server each agent reports,
 * and keeps the stored server records in step with it. Registering an agent closes any other
 * session held under the same agent id. It stamps the server with broker bookkeeping (agent id,
 * broker id, timestamp, session counts), persists it and records both mappings.
 * registerAgentIfAbsent skips this work when the same session object re-reports a server equal to
 * the stored one, ignoring tags, host and broker fields. Deregistration marks the agent's servers
 * unreachable and their sessions unknown, then drops both mappings.
 */
package dcv.sm.agent;

import com.google.common.base.Preconditions;

import dcv.sm.BrokerConfiguration;
import dcv.sm.dao.DcvServerDao;
import dcv.sm.dao.DcvSessionDao;
import dcv.sm.js2p.DcvHost;
import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.DcvServerBrokerReservedProperties;
import dcv.sm.js2p.Tag;
import dcv.sm.model.DcvServerStatistics;
import dcv.sm.utils.AgentUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class AgentManager {

    /**
     * Agent id to its live session; written only together with mDcvServerByAgentId, in
     * registerAgent and deregisterAgent.
     */
    private final Map<String, AgentSession> mAgentSessions = new ConcurrentHashMap<>();
    private final DcvServerDao mDcvServerDao;
    private final BrokerConfiguration mBrokerConfiguration;
    /**
     * Agent id to the id of the DCV server that agent last registered.
     */
    private final Map<String, String> mDcvServerByAgentId = new ConcurrentHashMap<>();
    private final DcvSessionDao mDcvSessionDao;

    @Inject
    public AgentManager(final DcvServerDao dcvServerDao,
                        final BrokerConfiguration brokerConfiguration,
                        final DcvSessionDao dcvSessionDao) {
        Preconditions.checkArgument(dcvServerDao != null, "dcvServerDao is null.");
        Preconditions.checkArgument(brokerConfiguration != null, "brokerConfiguration is null.");
        Preconditions.checkArgument(dcvSessionDao != null, "dcvSessionDao is null.");

        mDcvServerDao = dcvServerDao;
        mBrokerConfiguration = brokerConfiguration;
        mDcvSessionDao = dcvSessionDao;
    }

    public void registerAgent(DcvServer dcvServer, AgentSession agentSession, DcvServerStatistics dcvServerStatistics) {
        Preconditions.checkArgument(dcvServer != null, "dcvServer is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServer.getId()), "dcvServer.getId() is blank.");
        Preconditions.checkArgument(agentSession != null, "agentSession is null.");
        Preconditions.checkArgument(dcvServerStatistics != null, "serverStatistics is null.");

        // Identity comparison, so a new connection under an existing agent id closes the old one;
        // when nothing is registered, closeAgentSession receives null and returns.
        AgentSession registeredAgentSession = mAgentSessions.get(agentSession.getAgentId());
        if (agentSession != registeredAgentSession) {
            closeAgentSession(registeredAgentSession);
        }

        // Defaults to open, but a non-null flag on the stored server is carried over, so
        // re-registration never reopens a server stored as closed.
        final AtomicBoolean brokerReservedIsOpen = new AtomicBoolean(true);
        final Optional<DcvServer> registeredDcvServer = mDcvServerDao.get(dcvServer.getId());
        registeredDcvServer.ifPresent(server -> {
            if (server.getBrokerReservedIsOpen() != null) {
                brokerReservedIsOpen.set(server.getBrokerReservedIsOpen());
            }
        });
        addBrokerData(dcvServer, agentSession.getAgentId(), dcvServerStatistics, brokerReservedIsOpen.get());
        mDcvServerDao.updateDcvServer(dcvServer);
        // put replaces any earlier entries for this agent id, in both maps.
        mAgentSessions.put(agentSession.getAgentId(), agentSession);
        mDcvServerByAgentId.put(agentSession.getAgentId(), dcvServer.getId());
        log.info("Agent {} registered.", agentSession.getAgentId());
    }

    public void registerAgentIfAbsent(DcvServer dcvServer, AgentSession agentSession, DcvServerStatistics dcvServerStatistics) {
        Preconditions.checkArgument(dcvServer != null, "dcvServer is null.");
        Preconditions.checkArgument(StringUtils.isNotBlank(dcvServer.getId()), "dcvServer.getId() is blank.");
        Preconditions.checkArgument(agentSession != null, "agentSession is null.");
        Preconditions.checkArgument(dcvServerStatistics != null, "serverStatistics is null.");

        // Broker fields are cleared on both the stored and the incoming server so the equality
        // check below compares only agent-reported data.
        Optional<DcvServer> registeredDcvServer = mDcvServerDao.get(dcvServer.getId());
        registeredDcvServer.ifPresent(this::resetBrokerReservedFields);
        resetBrokerReservedFields(dcvServer);

        AgentSession registeredAgentSession = mAgentSessions.get(agentSession.getAgentId());
        // Skipped only when all three hold: the same session object, a stored server, and equality
        // apart from tags and host; any difference triggers a full registerAgent.
        if (agentSession == registeredAgentSession &&
            registeredDcvServer.isPresent() &&
            areEqualsExcludingTagsAndHost(dcvServer, registeredDcvServer.get())) {
            log.info("Agent {} is already registered.", agentSession.getAgentId());
        } else {
            log.info("Agent {} is absent, registering.", agentSession.getAgentId());
            registeredDcvServer.ifPresent(server -> log.info("Dcv server is equal {}. Registered dcv server is {}. new dcv server is {}.",
                server.equals(dcvServer),
                server,
                dcvServer));
            log.debug("Registered dcv server is {}. new dcv server is {}.", registeredDcvServer.orElse(null), dcvServer);
            registerAgent(dcvServer, agentSession, dcvServerStatistics);
        }
    }

    private void resetBrokerReservedFields(DcvServer dcvServer) {
        dcvServer.setBrokerReservedIsOpen(null);
        dcvServer.setBrokerReservedProperties(null);
    }

    /**
     * Close failures are logged, not rethrown, so registration continues after a broken old
     * session.
     */
    private void closeAgentSession(AgentSession agentSession) {
        if (agentSession == null) {
            return;
        }
        log.info("Closing agent session for {}.", agentSession.getRemoteAddress());
        try {
            agentSession.close();
        } catch (final Exception e) {
            log.warn("An error occurred while trying to close the agent session for " + agentSession.getRemoteAddress(), e);
        }
    }

    public Optional<AgentSession> getAgentSession(String agentId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "agentId is blank");
        return Optional.ofNullable(mAgentSessions.get(agentId));
    }

    /**
     * Servers are looked up through the DAO by agent id, not through mDcvServerByAgentId. The
     * session is removed from the registry but not closed here.
     */
    public void deregisterAgent(String agentId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(agentId), "agentId is blank");

        Collection<DcvServer> dcvServers = mDcvServerDao.getDcvServersByAgentId(agentId);
        for (DcvServer dcvServer : dcvServers) {
            dcvServer.setServerState(DcvServer.ServerState.UNREACHABLE_AGENT);
            mDcvServerDao.updateDcvServer(dcvServer);
            AgentUtils.updateSessionsToUnknown(dcvServer, mDcvSessionDao);
            log.info("Dcv server {} moved in {} due to agent de-registration.", dcvServer.getId(), DcvServer.ServerState.UNREACHABLE_AGENT);
        }

        mAgentSessions.remove(agentId);
        mDcvServerByAgentId.remove(agentId);
        log.info("Agent {} de-registered.", agentId);
    }

    /**
     * sessionCount is the sum of the two counts, e.g. 1 console plus 3 virtual sessions gives 4.
     * The last-updated time is the current epoch milliseconds.
     */
    private void addBrokerData(DcvServer dcvServer, String agentId, DcvServerStatistics dcvServerStatistics, Boolean brokerReservedIsOpen) {
        dcvServer.setBrokerReservedIsOpen(brokerReservedIsOpen);
        dcvServer.withBrokerReservedProperties(new DcvServerBrokerReservedProperties()
                .withAgentId(agentId)
                .withLastUpdatedTime(System.currentTimeMillis())
                .withBrokerId(mBrokerConfiguration.getBrokerId())
                .withConsoleSessionCount(dcvServerStatistics.getConsoleSessionCount())
                .withVirtualSessionCount(dcvServerStatistics.getVirtualSessionCount())
                .withSessionCount(dcvServerStatistics.getConsoleSessionCount() + dcvServerStatistics.getVirtualSessionCount()));
    }

    /**
     * Temporarily sets tags and host to null on both servers, compares them with equals, then
     * restores the original values. Both arguments are mutated during the call.
     */
    private boolean areEqualsExcludingTagsAndHost(DcvServer thisDcvServer, DcvServer thatDcvServer) {
        List<Tag> thisTags = thisDcvServer.getTags();
        List<Tag> thatTags = thatDcvServer.getTags();
        DcvHost thisHost = thisDcvServer.getDcvHost();
        DcvHost thatHost = thatDcvServer.getDcvHost();

        thisDcvServer.setTags(null);
        thatDcvServer.setTags(null);
        thisDcvServer.setDcvHost(null);
        thatDcvServer.setDcvHost(null);
        boolean areEqualsWithoutTagsAndHost = thisDcvServer.equals(thatDcvServer);
        thisDcvServer.setTags(thisTags);
        thatDcvServer.setTags(thatTags);
        thisDcvServer.setDcvHost(thisHost);
        thatDcvServer.setDcvHost(thatHost);
        return areEqualsWithoutTagsAndHost;
    }

    /**
     * Read-only live view over the concurrent map, so later registrations and removals show
     * through.
     */
    public Collection<AgentSession> getAllAgentSessions() {
        return Collections.unmodifiableCollection(mAgentSessions.values());
    }

    /**
     * Values of the agent-to-server map; if two agents report the same server id, it appears
     * twice.
     */
    public Collection<String> getAllDcvServerIds() {
        return Collections.unmodifiableCollection(mDcvServerByAgentId.values());
    }
}
