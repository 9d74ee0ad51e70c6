/*
 * Pairs a query name, which QueryResolverService looks up in its SQL properties, with the values
 * bound to its placeholders in order; toString prints both, as item.byName[bolt].
 */
package com.pelravex.query.resolver.data;

import java.util.Arrays;

/**
 * A named query and its parameter values, in order.
 */
public class Query {

    private final String name;
    private final Object[] values;

    public Query(String name, Object... values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public Object[] getValues() {
        return values;
    }

    public String toString() {
        return name + Arrays.toString(values);
    }
}
