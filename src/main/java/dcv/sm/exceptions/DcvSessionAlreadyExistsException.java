package dcv.sm.exceptions;

/**
 * This exception is thrown when a dcv server already has a session with the same identifier in the {@link dcv.sm.dao.DcvSessionDao}.
 */
public class DcvSessionAlreadyExistsException extends RuntimeException {

    /**
     * Unchecked, so callers adding sessions need not declare or catch it.
     */
    public DcvSessionAlreadyExistsException(String msg) {
        super(msg);
    }

}
