package dcv.sm.exceptions;

/**
 * This exception is thrown when the property of an input object is null and, depending on the operator, we cannot use
 * it in the comparison.
 */
public class ServerPropertyNotComparableException extends ServerMatcherException {

    public ServerPropertyNotComparableException(String msg) {
        super(msg);
    }

}
