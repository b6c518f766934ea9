package dcv.sm.exceptions;

/**
 * This exception is thrown when a software statement is invalid.
 */
public class SoftwareStatementInvalidException extends RuntimeException {

    public SoftwareStatementInvalidException(String msg) {
        super(msg);
    }

}
