package com.pelravex.common.exception;

/**
 * The object looked for does not exist. Servers may throw it as is or a subclass of it.
 */
public class NonExistingException extends Exception {

    public NonExistingException(String message) {
        super(message);
    }
}
