package dcv.sm.exceptions;

/**
 * This exception is thrown when attempting to load a {@link com.nimbusds.jose.jwk.JWKSet} from a malformed JWK URL.
 */
public class JwkUrlInvalidException extends RuntimeException {

    public JwkUrlInvalidException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause, preserving its stack trace.
     */
    public JwkUrlInvalidException(Throwable cause) {
        super(cause);
    }

}
