package dcv.sm.exceptions;

/**
 * This exception is thrown when a given operator is not expected in an operation.
 */
public class UnexpectedOperatorException extends ServerMatcherException {

    public UnexpectedOperatorException(String msg) {
        super(msg);
    }

}
