package com.pelravex.common.exception;

/**
 * An unexpected failure, wrapping its cause.
 */
public class SevereException extends Exception {

    public SevereException(Exception cause) {
        super(cause);
    }
}
