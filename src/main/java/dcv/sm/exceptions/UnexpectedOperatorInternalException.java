package dcv.sm.exceptions;

/**
 * This exception is thrown when a given operator is not expected in an operation for logical instructions ALL_OF, ONE_OF and
 * NONE_OF.
 */
public class UnexpectedOperatorInternalException extends RuntimeException {
}
