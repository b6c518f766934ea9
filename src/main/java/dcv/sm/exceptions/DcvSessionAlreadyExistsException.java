package dcv.sm.exceptions;

/**
 * This exception is thrown when a dcv server already has a session with the same identifier in its {@link dcv.sm.model.Domain.DcvServer.DcvSessionInfo}.
 */
public class DcvSessionAlreadyExistsException extends RuntimeException {

    public DcvSessionAlreadyExistsException(String msg) {
        super(msg);
    }

}
