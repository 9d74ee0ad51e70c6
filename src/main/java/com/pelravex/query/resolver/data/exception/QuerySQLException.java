package com.pelravex.query.resolver.data.exception;

import java.sql.SQLException;

/**
 * A query failed in the database; the cause is always the SQLException.
 */
public class QuerySQLException extends QueryException {

    public QuerySQLException(SQLException cause) {
        super(cause.getMessage(), cause);
    }
}
