/*
 * Signals a unique-key violation, built from a message or wrapping the QuerySQLException whose SQL
 * error caused it.
 */
package com.pelravex.common.exception;

import com.pelravex.query.resolver.data.exception.QuerySQLException;

/**
 * A write broke a unique key.
 */
public class UniqueKeyException extends Exception {

    public UniqueKeyException(String message) {
        super(message);
    }

    public UniqueKeyException(QuerySQLException cause) {
        super(cause);
    }
}
