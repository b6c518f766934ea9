package dcv.sm.dao;

import dcv.sm.model.InFlightCreateSession;

import java.util.Collection;

/**
 * Interface to InFlightCreateSession table
 */
public interface InFlightCreateSessionDao extends Dao<InFlightCreateSession> {
    /**
     * @param dcvServerId the id to find in the in-flight table
     * @return the list of in-flight create sessions for the dcvServerId
     */
    Collection<InFlightCreateSession> getInFlightListByDcvServerId(String dcvServerId);

    /**
     * Update the inFlightItem
     *
     * @param inFlight the objet to update
     */
    void updateInFlight(InFlightCreateSession inFlight);
}
