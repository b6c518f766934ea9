package dcv.sm.exceptions;

/**
 * This exception is thrown when a JWT algorithm is not supported.
 */
public class JWTAlgorithmUnsupportedException extends RuntimeException {

    public JWTAlgorithmUnsupportedException(String msg) {
        super(msg);
    }

}
