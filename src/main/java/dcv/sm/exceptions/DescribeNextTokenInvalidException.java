package dcv.sm.exceptions;

/**
 * This exception is thrown when a next token of a describe session is invalid.
 */
public class DescribeNextTokenInvalidException extends RuntimeException {
}
