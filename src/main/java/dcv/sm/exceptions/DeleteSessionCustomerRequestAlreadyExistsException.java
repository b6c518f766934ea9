package dcv.sm.exceptions;

/**
 * This exception is thrown when a delete session customer request with the same identifier already exists.
 */
public class DeleteSessionCustomerRequestAlreadyExistsException extends RuntimeException {

    public DeleteSessionCustomerRequestAlreadyExistsException(String msg) {
        super(msg);
    }

}
