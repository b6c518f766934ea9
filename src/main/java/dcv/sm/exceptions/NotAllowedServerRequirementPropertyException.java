package dcv.sm.exceptions;

/**
 * This exception is thrown when a server property is not allowed in the requirements.
 */
public class NotAllowedServerRequirementPropertyException extends ServerMatcherException {

    public NotAllowedServerRequirementPropertyException(String msg) {
        super(msg);
    }

}
