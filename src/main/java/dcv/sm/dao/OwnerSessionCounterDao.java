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
     * @param owner the owner
     * @param dcvServerId the id of the DCV Server
     * @param ownerSessionCounter the OwnerSessionCounter.class objet
     * @return if the DCV session owned count has been successfully removed for the dcvServerId, userId combo false otherwise
     */
    boolean remove(String owner, String dcvServerId, OwnerSessionCounter ownerSessionCounter);

    /**
     * Increment the owned session counter by one for the owner on the dcvServerId DCV Server, up to maxCount
     *
     * @param owner the owner
     * @param dcvServerId the DCV Server Id to increment the counter for
     * @param maxCount the value the counter may not go beyond
     * @return the total number of changed items in OwnerSessionCounter
     */
    long incrementCounter(String owner, String dcvServerId, Integer maxCount);

    /**
     * decrement the owned session counter for the user on the DCV Server
     *
     * @param owner the owner
     * @param dcvServerId the DCV Server ID
     * @return the total number of changed items in OwnerSessionCounter
     */
    long decrementCounter(String owner, String dcvServerId);

    /**
     * Update the owned session counter for the user on the DCV Server
     *
     * @param owner the owner
     * @param dcvServerId the DCV Server Id to update the counter for
     * @param delta the value to add to the counter for the owner and dcvServerId
     * @return the total number of changed items in OwnerSessionCounter
     */
    long updateCounter(String owner, String dcvServerId, Integer delta);

    /**
     * remove all OwnerSessionCounter items based on dcvServerId
     *
     * @param dcvServerId the dcvServer ID
     * @return the total number of rows deleted on OwnerSessionCounter
     */
    long removeByDcvServerId(String dcvServerId);

}
