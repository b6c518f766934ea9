package dcv.sm.exceptions;

/**
 * This exception is thrown when a key could not be used properly.
 */
public class KeysManagerException extends RuntimeException {

    public KeysManagerException(String msg) {
        super(msg);
    }

}
