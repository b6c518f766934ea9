package dcv.sm.dao;

import dcv.sm.model.DcvHostHolder;

/**
 * DcvHostDao - models the interface for the DcvHost table
 */
public interface DcvHostDao extends Dao<DcvHostHolder> {
    /**
     * Update the dcvHost in the table
     *
     * @param dcvHostHolder the dcvHost object to update
     */
    void updateDcvHost(DcvHostHolder dcvHostHolder);
}
