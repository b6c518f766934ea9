package io.swagger.api;

/**
 * Declared by the api services.
 */
public class NotFoundException extends Exception {
}
