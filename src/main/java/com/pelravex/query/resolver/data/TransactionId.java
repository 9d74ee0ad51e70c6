package com.pelravex.query.resolver.data;

/**
 * The key of one open transaction of a QueryResolverService.
 */
public class TransactionId {

    private final long id;

    public TransactionId(long id) {
        this.id = id;
    }

    public String toString() {
        return "TransactionId[" + id + "]";
    }
}
