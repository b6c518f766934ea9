package dcv.sm.exceptions;

/**
 * This exception is thrown when an owner filter is defined multiple times.
 */
public class OwnerFilterDefinedMultipleTimesException extends RuntimeException {

    public OwnerFilterDefinedMultipleTimesException() {
        // Nothing to do, only a marker.
    }

}
