package com.pelravex.common.data;

import com.pelravex.query.resolver.data.Query;

/**
 * A persistent object with a main insert whose generated key becomes its id.
 */
public interface IPersistentEntity extends IPersistent {
    public Query getMainInsertQuery();

    public void setId(long id);
}
