package dcv.sm.exceptions;

/**
 * This exception is thrown when the property of an input object is not defined (null).
 */
public class TagNotComparableException extends ServerMatcherException {

    public TagNotComparableException(String msg) {
        super(msg);
    }

}
