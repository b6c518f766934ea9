package dcv.sm.dao;

import dcv.sm.model.updatesessionpermissions.UpdateSessionPermissionsCustomerRequest;

/**
 * Interface to UpdateSessionPermissionsRequest table
 */
public interface UpdateSessionPermissionsCustomerRequestDao extends Dao<UpdateSessionPermissionsCustomerRequest>, DistributedDao<UpdateSessionPermissionsCustomerRequest> {

    /**
     * Update the underlying object
     *
     * @param updateSessionPermissionsRequest the object to update
     */
    void update(UpdateSessionPermissionsCustomerRequest updateSessionPermissionsRequest);

    /**
     * Add the request if is not already present
     *
     * @param updateSessionPermissionsRequest the newly created request
     * @return true if the request was not in the table and successfully added, false otherwise
     */
    boolean addIfAbsent(UpdateSessionPermissionsCustomerRequest updateSessionPermissionsRequest);
}
