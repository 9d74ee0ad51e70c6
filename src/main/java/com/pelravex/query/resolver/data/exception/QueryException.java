package com.pelravex.query.resolver.data.exception;

/**
 * A query could not be resolved.
 */
public class QueryException extends Exception {

    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
