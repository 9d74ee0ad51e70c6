/*
 * Lookup contract for entity services: fetch one Entity or a List by Query, and accept an injected
 * query resolver and transaction with the same setter signatures as GenericServer.
 */
package com.pelravex.common.server;

import com.pelravex.common.data.Entity;
import com.pelravex.common.exception.NonExistingException;
import com.pelravex.query.resolver.QueryResolverService;
import com.pelravex.query.resolver.data.Query;
import com.pelravex.query.resolver.data.TransactionId;
import com.pelravex.query.resolver.data.exception.QueryException;

import java.util.List;

public interface PersistentEntityService {
    public Entity lookForOne(Query query) throws QueryException, NonExistingException;

    public List lookForList(Query query) throws QueryException;

    public void setQueryResolverService(QueryResolverService qrService);

    public void setTransactionId(TransactionId transId);
}
