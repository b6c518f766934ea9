package dcv.sm.exceptions;

/**
 * This exception is thrown when a dcv server is invalid for creating a dcv session.
 */
public class InvalidDcvServerException extends RuntimeException {

    public InvalidDcvServerException(String msg) {
        super(msg);
    }

}
