package dcv.sm.dao;

import dcv.sm.js2p.DcvServer;
import dcv.sm.js2p.Tag;

import java.util.Collection;
import java.util.List;

/**
 * Interface to DcvServer table
 */
public interface DcvServerDao extends Dao<DcvServer>,  DistributedDao<DcvServer> {
    /**
     * @return a Collection of DcvServers
     */
    Collection<DcvServer> getDcvServerList();

    /**
     * @param request the paginated list request
     * @return a PaginatedQueryResponse of DcvServers
     */
    PaginatedQueryResponse<DcvServer> getDcvServerList(PaginatedQueryRequest request);

    /**
     * @param request the paginated list request
     * @param ids only get DCV servers belonging to these IDs
     * @return a PaginatedQueryResponse of DcvServer
     */
    PaginatedQueryResponse<DcvServer> getDcvServerList(PaginatedQueryRequest request, List<String> ids);

    /**
     * Update DCV server for this agent has changed
     *
     * @param dcvServer the Dcv Server
     */
    void updateDcvServer(DcvServer dcvServer);

    /**
     * Remove a Dcv Server for a given agent
     *
     * @param agentHostId the agent's host id
     */
    void removeDcvServersByAgentId(String agentHostId);

    /**
     * Get a Dcv Server(s) for a given agent
     *
     * @param agentHostId the agent's host id
     * @return a collection of DCV serves for this agent
     */
    Collection<DcvServer> getDcvServersByAgentId(String agentHostId);

    /**
     * Update the number of sessions and users on an existing DcvServer
     *
     * @param dcvServerId the id of the DcvServer to update
     * @param consoleSessionDelta the change in the number of console sessions on the DcvServer
     * @param virtualSessionDelta the change in the number of virtual sessions on the DcvServer
     * @return the total number of changed items in DCV Server
     */
    long updateDcvServerStatistics(String dcvServerId, long consoleSessionDelta, long virtualSessionDelta);

    /**
     * Increment the console session counter for a dcv server
     *
     * @param dcvServerId the dcv server id
     * @return the total number of changed items in DCV Server
     */
    long incrementConsoleSessionCount(String dcvServerId);

    /**
     * Increment the virtual session counter for a dcv server
     *
     * @param dcvServerId the dcv server id
     * @param expectedMaxSessionCount the number of virtual sessions the counter may not go beyond
     * @return the total number of changed items in DCV Server
     */
    long incrementVirtualSessionCount(String dcvServerId, int expectedMaxSessionCount);

    /**
     * Update the DCV server's tags and logged user count
     *
     * @param dcvServerId the dcv server id
     * @param tags the tags
     * @param loggedUserCount the logged user count
     * @return the total number of changed items in DCV Server
     */
    long updateDcvServerTagsAndLoggedUserCount(
            String dcvServerId, List<Tag> tags, Long loggedUserCount);

    /**
     * Mark a dcv server as open again
     * @param dcvServerId the id of the DcvServer to open
     * @return the total number of changed items in DCV Server
     */
    long open(String dcvServerId);

    /**
     * Mark a dcv server as closed
     * @param dcvServerId the id of the DcvServer to close
     * @param force true to close the dcv server even if it has sessions, false otherwise
     * @return the total number of changed items in DCV Server
     */
    long close(String dcvServerId, boolean force);
}
