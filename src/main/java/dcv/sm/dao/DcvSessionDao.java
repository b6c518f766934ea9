package dcv.sm.dao;

import dcv.sm.js2p.DcvSession;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Interface to DcvSession table
 */
public interface DcvSessionDao extends Dao<DcvSession> {
    /**
     * Get a page of DcvSession items
     *
     * @param dcvSessionListRequest the request object with a limit
     * @return the page of DcvSessions
     */
    PaginatedQueryResponse<DcvSession> getSessionList(PaginatedQueryRequest dcvSessionListRequest);

    /**
     * Get a page of DcvSession items where the id is in the ids input parameter
     *
     * @param dcvSessionListRequest the request object with a limit
     * @param ids                   the id where the items must match
     * @return the page of DcvSessions
     */
    PaginatedQueryResponse<DcvSession> getSessionList(PaginatedQueryRequest dcvSessionListRequest, List<String> ids);

    /**
     * Get a page of DcvSession items for a given node
     *
     * @param dcvSessionListRequest the request object with a limit
     * @return the page of DcvSessions
     */
    PaginatedQueryResponse<DcvSession> getSessionListOnLocalNode(PaginatedQueryRequest dcvSessionListRequest);

    /**
     * Add the session if is not already present
     *
     * @param dcvSession the newly discovered Session
     * @return true if the session was not in the table and successfully added, false otherwise
     */
    boolean addSessionIfAbsent(DcvSession dcvSession);

    /**
     * Update the underlying object
     *
     * @param dcvSession the object to update
     */
    void updateSession(DcvSession dcvSession);

    /**
     * Update the underlying objects
     *
     * @param dcvSessions the objects to update
     */
    void updateSessions(Collection<DcvSession> dcvSessions);

    /**
     * Find all session ID's with a specific DCVserver ID
     *
     * @param dcvServerId the DCV server ID we want to retrieve Session IDs based on
     * @return a set of only session IDs
     */
    Set<String> getSessionIdListByDcvServerId(String dcvServerId);

    /**
     * @param dcvServerId the DCV server ID we want to retrieve sessions based on
     * @return a list of session objects with the given DCV server ID
     */
    Collection<DcvSession> getSessionListByDcvServerId(String dcvServerId);

    /**
     * Update the session state given the session ID
     *
     * @param dcvSessionId the session we want to update
     * @param state        the dcvSession state to set for the dcvSessionID
     * @return the total number of changed items in dcv session
     */
    long updateSessionState(String dcvSessionId, DcvSession.State state);

    /**
     * Get the list of session with the owner with the given request
     * @param owner the owner of the sessions
     * @param dcvSessionListRequest the request object with a limit
     * @return the page of DcvSessions where the session belong to the owner
     */
     PaginatedQueryResponse<DcvSession> getSessionListByOwner(String owner, PaginatedQueryRequest dcvSessionListRequest);
}
