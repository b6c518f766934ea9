package dcv.sm.exceptions;

/**
 * This exception is thrown when attempting to create a {@link dcv.sm.jwk.JwkAuth} with a malformed JWK URL.
 */
public class JwkUrlInvalidException extends RuntimeException {

    public JwkUrlInvalidException(String msg) {
        super(msg);
    }

    public JwkUrlInvalidException(Throwable cause) {
        super(cause);
    }

}
