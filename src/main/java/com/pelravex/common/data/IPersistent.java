package com.pelravex.common.data;

import com.pelravex.query.resolver.data.Query;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An object that a GenericServer reads and writes through named queries.
 */
public interface IPersistent {
    public Query getSelectQuery();

    public Query[] getSecondaryInsertQueries();

    public Query[] getUpdateQueries();

    public Query[] getDeleteQueries();

    /**
     * Loads the object from the current row.
     */
    public void setData(ResultSet rs) throws SQLException;
}
