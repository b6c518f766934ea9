package dcv.sm.dao;

import dcv.sm.model.OwnerSessionCounter;

import java.util.Collection;

/**
 * Interface to OwnerSessionCounter table
 */
public interface OwnerSessionCounterDao extends Dao<OwnerSessionCounter> {

    /**
     * @param dcvServerId the id to find in ownerSessionCounter Table
     * @return the list of owned session counter for the dcvServerId
     */
    Collection<OwnerSessionCounter> getAllByDcvServerId(String dcvServerId);

    /**
     * Remove an Item in OwnerSessionCounterTable given ownerSessionCounter item
     *
     * @param dcvServerId the id of the DCV Server
     * @param userId the user Id
     * @param ownerSessionCounter the OwnerSessionCounter.class objet
     * @return if the DCV session owned count has been successfully removed for the dcvServerId, userId combo false otherwise
     */
    boolean remove(String dcvServerId, String userId, OwnerSessionCounter ownerSessionCounter);

    /**
     * Increment the owned session counter by the counterIncrement for the userId on the dcvServerId DCV Server
     *
     * @param dcvServerId the DCV Server Id to increment the counter for
     * @param userId the user id
     * @param counterIncrement the counterIncrement to increment the counter with
     * @return the total number of changed items in OwnerSessionCounter
     */
    long incrementCounter(String dcvServerId, String userId, Integer counterIncrement);

    /**
     * decrement the owned session counter for the user on the DCV Server
     *
     * @param dcvServerId the DCV Server ID
     * @param userId the user Id
     * @return the total number of changed items in OwnerSessionCounter
     */
    long decrementCounter(String dcvServerId, String userId);

    /**
     * Update the owned session counter for the user on the DCV Server
     *
     * @param dcvServerId the DCV Server Id to update the counter for
     * @param userId the user Id
     * @param counter the counter to set for the dcvServerId and userId
     * @return the total number of changed items in OwnerSessionCounter
     */
    long updateCounter(String dcvServerId, String userId, Integer counter);

    /**
     * remove all OwnerSessionCounter items based on dcvServerId
     *
     * @param dcvServerId the dcvServer ID
     * @return the total number of rows deleted on OwnerSessionCounter
     */
    long removeByDcvServerId(String dcvServerId);

}
