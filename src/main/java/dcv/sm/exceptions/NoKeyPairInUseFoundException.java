package dcv.sm.exceptions;

/**
 * This exception is thrown when no KMS key pair is used by DCV Session Manager.
 */
public class NoKeyPairInUseFoundException extends RuntimeException {
}
