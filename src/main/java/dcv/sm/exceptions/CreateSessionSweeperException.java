package dcv.sm.exceptions;

/**
 * This exception is thrown when a dcv server/creator pair is invalid for creating sessions sweeping.
 */
public class CreateSessionSweeperException extends RuntimeException {

    public CreateSessionSweeperException(String msg) {
        super(msg);
    }

}
