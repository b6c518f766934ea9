package dcv.sm.dao;

import dcv.sm.model.createSessions.CreateSessionCustomerRequest;

/**
 * Interface to CreateSessionRequest table
 */
public interface CreateSessionCustomerRequestDao extends Dao<CreateSessionCustomerRequest>, DistributedDao<CreateSessionCustomerRequest> {
    /**
     * Update the underlying object
     *
     * @param createSessionRequest the object to update
     */
    void update(CreateSessionCustomerRequest createSessionRequest);

    /**
     * Add the session if is not already present
     *
     * @param createSessionRequest the newly created Session
     * @return true if the request was not in the table and successfully added, false otherwise
     */
    boolean addIfAbsent(CreateSessionCustomerRequest createSessionRequest);

    /**
     * @param createSessionRequestId the create session request we want to update
     * @param errorMessage           the error message to set for createSessionAgentError for the createSessionRequestId Id
     * @return the total number of changed items
     */
    long updateCreateSessionAgentError(String createSessionRequestId, String errorMessage);

    /**
     * Get the number of createSessionRequest items
     * @return the number of items
     */
    long count();
}
