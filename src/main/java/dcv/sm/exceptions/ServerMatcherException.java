package dcv.sm.exceptions;

/**
 * This exception is the base exception for the server matcher.
 */
public class ServerMatcherException extends RuntimeException {

    public ServerMatcherException(String msg) {
        super(msg);
    }

}
