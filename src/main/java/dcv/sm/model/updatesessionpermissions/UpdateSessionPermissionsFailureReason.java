/*
 * Lists the reasons an update-session-permissions request can be recorded as failed.
 */
package dcv.sm.model.updatesessionpermissions;

public enum UpdateSessionPermissionsFailureReason {
    MAX_RETRY_REACHED
}
