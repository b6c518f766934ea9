package dcv.sm.dao;

import dcv.sm.model.deleteSessions.DeleteSessionCustomerRequest;

import java.util.Collection;

/**
 * Interface to DeleteSessionRequest table
 */
public interface DeleteSessionCustomerRequestDao extends Dao<DeleteSessionCustomerRequest>, DistributedDao<DeleteSessionCustomerRequest> {

    /**
     * Update the underlying object
     *
     * @param deleteSessionCustomerRequest the object to update
     */
    void update(DeleteSessionCustomerRequest deleteSessionCustomerRequest);

    /**
     * Add the session if is not already present
     *
     * @param deleteSessionCustomerRequest the newly created Session
     * @return true if the request was not in the table and successfully added, false otherwise
     */
    boolean addIfAbsent(DeleteSessionCustomerRequest deleteSessionCustomerRequest);

    /**
     * Get all of the In Progress State DeleteSessionRequest Items
     * @param sessionIds the sessions Ids to get the request for
     * @return Collection of deleteSessionRequest in In-Progress state
     */
    Collection<DeleteSessionCustomerRequest> getBySessionIdsInProgressState(Collection<String> sessionIds);
}
