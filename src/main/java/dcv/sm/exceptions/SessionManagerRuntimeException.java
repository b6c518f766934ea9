package dcv.sm.exceptions;

/**
 * This exception is thrown when there is an internal runtime exception.
 */
public class SessionManagerRuntimeException extends RuntimeException {

    public SessionManagerRuntimeException(String msg) {
        super(msg);
    }

    public SessionManagerRuntimeException(Throwable cause) {
        super(cause);
    }

}
