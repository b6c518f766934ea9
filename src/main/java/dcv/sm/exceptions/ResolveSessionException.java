package dcv.sm.exceptions;

/**
 * This exception is thrown when resolving a session reference.
 */
public class ResolveSessionException extends RuntimeException {

    public ResolveSessionException(String msg) {
        super(msg);
    }

}
