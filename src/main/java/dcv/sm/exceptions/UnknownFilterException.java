package dcv.sm.exceptions;

/**
 * This exception is thrown when a filter is unknown.
 */
public class UnknownFilterException extends RuntimeException {

    /** The unknown filter name. */
    private final String mUnknownFilter;

    public UnknownFilterException(String msg, String unknownFilter) {
        super(msg);
        mUnknownFilter = unknownFilter;
    }

    public String getUnknownFilter() {
        return mUnknownFilter;
    }

}
