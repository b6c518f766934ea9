package dcv.sm.exceptions;

/**
 * This exception is thrown when a KMS key pair is not found.
 */
public class KeyPairNotFoundException extends RuntimeException {

    public KeyPairNotFoundException(String msg) {
        super(msg);
    }

}
