package dcv.sm.exceptions;

/**
 * This exception is thrown when a create session customer request with the same identifier already exists.
 */
public class CreateSessionCustomerRequestAlreadyExistsException extends RuntimeException {

    public CreateSessionCustomerRequestAlreadyExistsException(String msg) {
        super(msg);
    }

}
