/*
 * Shared persistence steps for server classes: loading one object, inserting, deleting and
 * updating through the query resolver, plus lookups that build results through the subclass
 * factory buildIPersistent. A resolver and a transaction can be injected through the setters.
 * Without them, the resolver comes from the service registry and each write starts its own
 * transaction. Every write follows one pattern: startTransaction, run the queries, set transOk,
 * then call finishTransaction in finally, which commits or rolls back only transactions this class
 * started. On insert and update, SQL errors whose printed trace mentions duplicate or unique
 * become UniqueKeyException.
 */
package com.pelravex.common.server;

import com.pelravex.common.GenericBase;
import com.pelravex.common.data.IPersistent;
import com.pelravex.common.data.IPersistentEntity;
import com.pelravex.common.exception.NonExistingException;
import com.pelravex.common.exception.SevereException;
import com.pelravex.common.exception.UniqueKeyException;
import com.pelravex.query.resolver.QueryResolverService;
import com.pelravex.query.resolver.data.Query;
import com.pelravex.query.resolver.data.TransactionId;
import com.pelravex.query.resolver.data.exception.QueryException;
import com.pelravex.query.resolver.data.exception.QuerySQLException;
import com.pelravex.utils.ServiceUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Level;

public abstract class GenericServer extends GenericBase {

    /**
     * Injected resolver; while it is null, getQueryResolver looks the service up again on each
     * call.
     */
    QueryResolverService externalQRService = null;
    /**
     * Injected transaction; when set, startTransaction returns it and finishTransaction neither
     * commits nor rolls it back, so several operations can share one transaction the caller
     * finishes.
     */
    TransactionId externalTransId = null;

    public void setQueryResolverService(QueryResolverService qrService) {
        this.externalQRService = qrService;
    }

    public void setTransactionId(TransactionId transId) {
        this.externalTransId = transId;
    }

    protected QueryResolverService getQueryResolver() {
        QueryResolverService qrService;
        if (externalQRService != null) {
            qrService = externalQRService;
        } else {
            // The looked-up service is not stored in externalQRService, so every call repeats the
            // lookup by name.
            qrService = (QueryResolverService) ServiceUtils.getService("QueryResolverService");
        }

        return qrService;
    }

    /**
     * finishTransaction: commits or rolls back the transaction, unless it is the
     * externally supplied one, which is left to its owner.
     *
     * @param transId TransactionId
     * @param commit boolean
     */
    protected void finishTransaction(TransactionId transId, boolean commit) throws QueryException, SevereException {
        // Uses equals, so any TransactionId equal to the injected one is also left untouched.
        if (externalTransId != null && externalTransId.equals(transId)) {
            return;
        }

        if (commit) {
            getQueryResolver().commitTransaction(transId);
        } else {
            getQueryResolver().rollbackTransaction(transId);
        }
    }

    /**
     * startTransaction: reuses the externally supplied transaction if there is one.
     */
    protected TransactionId startTransaction() throws QueryException, SevereException {
        TransactionId transId;
        if (externalTransId != null) {
            transId = externalTransId;
        } else {
            QueryResolverService qrService = getQueryResolver();
            transId = qrService.startTransaction();
        }

        return transId;
    }

    /**
     * doGetPersistent:
     *
     * @param pers IPersistent
     */
    protected void doGetPersistent(IPersistent pers)
            throws NonExistingException, SQLException, QueryException, SevereException {
        getLogger().info(pers.getSelectQuery().getName());

        QueryResolverService qrService = getQueryResolver();
        // No TransactionId is passed, so this read runs outside any transaction, even an injected
        // one.
        Statement stmt = qrService.resolveQuery(pers.getSelectQuery());
        ResultSet rs = stmt.getResultSet();
        try {
            // Only the first row is read and any further rows are ignored; no row at all means the
            // object does not exist.
            if (rs.next()) {
                pers.setData(rs);
            } else {
                throw buildNonExistingException(pers);
            }
        } finally {
            // Runs whether setData throws or the not-found exception is thrown, and closing the
            // statement also closes its result set under JDBC rules.
            stmt.close();
        }
    }

    /**
     * doCreatePersistent: Creates the persistent object from the list of persistent object's queries
     *
     * @param pers IPersistent
     */
    protected void doCreatePersistent(IPersistent pers) throws UniqueKeyException, Exception {
        // Last query succefully executed.
        int lastCorrect = -1;
        QueryResolverService qrService = getQueryResolver();

        // Transaction management
        TransactionId transId = null;
        // Becomes true only after every query succeeds; the finally block uses it to choose commit
        // or rollback.
        boolean transOk = false;
        // Entities first run the main insert and take their id from its generated keys, then run
        // the secondary queries; other objects run only the secondary queries.
        if (pers instanceof IPersistentEntity) {
            IPersistentEntity persObj = (IPersistentEntity) pers;
            try {
                // Calls to the main query
                Query mainInsert = persObj.getMainInsertQuery();
                // Started after getMainInsertQuery, so a failure building that query leaves
                // transId null and nothing for finally to finish.
                transId = startTransaction();

                Statement stmt = qrService.resolveQuery(mainInsert, transId);

                // Recover and assign the object's id
                ResultSet keysRS = stmt.getGeneratedKeys();
                // Stays 0 when the driver returns no generated key, and that 0 is still passed to
                // setId.
                long id = 0;
                if (keysRS.next()) {
                    id = keysRS.getLong(1);
                }

                keysRS.close();
                stmt.close();
                // Assigned before getSecondaryInsertQueries is called, so that call sees the new
                // id.
                persObj.setId(id);

                // Calls to the rest of inserting queries.
                Query[] inserts = persObj.getSecondaryInsertQueries();
                for (int i = 0; i < inserts.length; i++) {
                    // Holds the index of the query being attempted, so in the catch block it names
                    // the query that failed; -1 means the failure came before any secondary query.
                    lastCorrect = i;
                    // Each statement is closed at once because nothing is read from secondary
                    // inserts.
                    qrService.resolveQuery(inserts[i], transId).close();
                }

                transOk = true;
            } catch (Exception e) {
                // Logging the error
                if (lastCorrect == -1) {
                    // getMainInsertQuery is called again here just to build the message.
                    getLogger().info(
                            "Cannot insert entity " + persObj + " with main query "
                            + persObj.getMainInsertQuery());
                } else {
                    getLogger().info(
                            "Cannot insert entity " + persObj + " with secondary query "
                            + persObj.getSecondaryInsertQueries()[lastCorrect]);
                }

                // Exceptions management
                SQLException causingException = null;
                // Example: a QuerySQLException wrapping an SQLException whose trace contains
                // "Duplicate entry" yields causingException and then UniqueKeyException; any other
                // exception is rethrown unchanged.
                if (e instanceof SQLException) {
                    causingException = (SQLException) e;
                } else if (e instanceof QuerySQLException) {
                    Throwable cause = e.getCause();
                    if (cause instanceof SQLException) {
                        causingException = (SQLException) cause;
                    }
                }

                if ((causingException != null) && isDuplicateKeyError(causingException)) {
                    // Carries an empty message and no cause; the rollback in finally still runs
                    // before it leaves the method.
                    throw new UniqueKeyException("");
                }

                throw e;
            } finally {
                // transId is null when startTransaction itself failed. A rollback failure is only
                // logged, so it never replaces the exception already being thrown; a failed commit
                // is rethrown.
                if (transId != null) {
                    try {
                        // Commits when transOk is true, otherwise rolls back.
                        finishTransaction(transId, transOk);
                    } catch (Exception ex) {
                        getLogger().log(Level.WARNING,
                                "Error finalizando la transacci\u00f3n "
                                + transId, ex);
                        if (transOk) {
                            throw ex;
                        }
                    }
                }
            }
        } else {
            try {
                // Non-entity objects get no generated id; their secondary inserts all share one
                // transaction.
                transId = startTransaction();

                // Calls to the rest of the inserting queries
                Query[] inserts = pers.getSecondaryInsertQueries();
                for (int i = 0; i < inserts.length; i++) {
                    lastCorrect = i;
                    qrService.resolveQuery(inserts[i], transId).close();
                }

                transOk = true;
            } catch (Exception e) {
                // The ternary avoids indexing the array with -1 when the failure came before the
                // first query ran.
                getLogger().info(
                        "Cannot insert persistent object " + pers + " with secondary query "
                        + (lastCorrect == -1 ? null
                                : pers.getSecondaryInsertQueries()[lastCorrect]));

                SQLException causingException = null;
                if (e instanceof SQLException) {
                    causingException = (SQLException) e;
                } else if (e instanceof QuerySQLException) {
                    Throwable cause = e.getCause();
                    if (cause instanceof SQLException) {
                        causingException = (SQLException) cause;
                    }
                }

                // Same duplicate-key mapping as the entity branch.
                if ((causingException != null) && isDuplicateKeyError(causingException)) {
                    throw new UniqueKeyException("");
                }

                throw e;
            } finally {
                if (transId != null) {
                    try {
                        finishTransaction(transId, transOk);
                    } catch (Exception ex) {
                        getLogger().log(Level.WARNING,
                                "Error finalizando la transacci\u00f3n "
                                + transId, ex);
                        if (transOk) {
                            throw ex;
                        }
                    }
                }
            }
        }
    }

    /**
     * doRemovePersistent: runs the object's delete queries; each one must affect at least one row.
     *
     * @param pers IPersistent
     */
    protected void doRemovePersistent(IPersistent pers) throws Exception, NonExistingException {
        // Last query succesfully executed.
        int lastCorrect = 0;
        QueryResolverService qrService = getQueryResolver();

        TransactionId transId = null;
        boolean transOk = false;
        try {
            // All delete queries share this transaction, so a failure in any one rolls back the
            // earlier deletes unless the transaction was injected.
            transId = startTransaction();

            Query[] deletes = pers.getDeleteQueries();
            for (int i = 0; i < deletes.length; i++) {
                lastCorrect = i;
                Statement stmt = qrService.resolveQuery(deletes[i], transId);
                try {
                    // An update count of 0 (no row deleted) or -1 (no count available) counts as
                    // the object not existing and causes a rollback.
                    if (stmt.getUpdateCount() <= 0) {
                        throw buildNonExistingException(pers);
                    }
                } finally {
                    stmt.close();
                }
            }

            transOk = true;
        } catch (Exception e) {
            // lastCorrect names the delete that failed; getDeleteQueries is called again for the
            // message.
            getLogger().info(
                    "No ha sido posible eliminar el objeto " + pers + " con la query "
                    + pers.getDeleteQueries()[lastCorrect]);
            throw e;
        } finally {
            if (transId != null) {
                try {
                    finishTransaction(transId, transOk);
                } catch (Exception ex) {
                    getLogger().log(Level.WARNING,
                            "Error finalizando la transacci\u00f3n "
                            + transId, ex);
                    if (transOk) {
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * doModifyPersistent: runs the object's update queries; each one must affect at least one row.
     *
     * @param pers IPersistent
     */
    protected void doModifyPersistent(IPersistent pers) throws Exception, NonExistingException, UniqueKeyException {
        // Last query succesfully executed
        int lastCorrect = 0;
        QueryResolverService qrService = getQueryResolver();
        TransactionId transId = null;
        boolean transOk = false;
        try {
            // All update queries share this transaction and are committed together only if each
            // one touches a row.
            transId = startTransaction();

            Query[] updates = pers.getUpdateQueries();
            for (int i = 0; i < updates.length; i++) {
                lastCorrect = i;
                Statement stmt = qrService.resolveQuery(updates[i], transId);
                try {
                    // Example: an update matching no row returns 0, the not-found exception is
                    // thrown, and every earlier update in this call is rolled back.
                    if (stmt.getUpdateCount() <= 0) {
                        throw buildNonExistingException(pers);
                    }
                } finally {
                    stmt.close();
                }
            }

            transOk = true;
        } catch (Exception e) {
            getLogger().info(
                    "Cannot update object " + pers + " with query "
                    + pers.getUpdateQueries()[lastCorrect]);
            // Unlike insert, only QuerySQLException is checked here, and it is passed into the
            // UniqueKeyException.
            if (e instanceof QuerySQLException) {
                QuerySQLException qEx = (QuerySQLException) e;
                SQLException cause = (SQLException) qEx.getCause();
                if (isDuplicateKeyError(cause)) {
                    throw new UniqueKeyException(qEx);
                }
            }

            throw e;
        } finally {
            if (transId != null) {
                try {
                    finishTransaction(transId, transOk);
                } catch (Exception ex) {
                    getLogger().log(Level.WARNING,
                            "Error finalizando la transacci\u00f3n "
                            + transId, ex);
                    if (transOk) {
                        throw ex;
                    }
                }
            }
        }
    }

    /**
     * Public wrapper that logs entry and exit, logs and rethrows QueryException and
     * NonExistingException, and wraps any other exception in SevereException.
     */
    public IPersistent lookForPersistent(Query query) throws QueryException, NonExistingException, SevereException {
        String methodName = "lookForPersistent";
        getLogger().entering(getClass().getName(), methodName, query);

        IPersistent result = null;
        try {
            result = doLookForPersistent(query);
        } catch (QueryException qEx) {
            getLogger().logp(Level.SEVERE, getClass().getName(), methodName,
                    "Error buscando un objeto persistente.", qEx);
            throw qEx;
        } catch (NonExistingException neEx) {
            getLogger().logp(Level.SEVERE, getClass().getName(), methodName,
                    "Error buscando un objeto persistente.", neEx);
            throw neEx;
        } catch (Exception ex) {
            getLogger().logp(Level.SEVERE, getClass().getName(), methodName,
                    "Error buscando un objeto persistente.", ex);
            throw new SevereException(ex);
        } finally {
            // Exit is logged even on failure, with result still null.
            getLogger().exiting(getClass().getName(), methodName, result);
        }

        return result;
    }

    /**
     * Same logging and wrapping as lookForPersistent but with no not-found case: a query with no
     * rows gives an empty collection.
     */
    public Collection lookFor(Query query) throws QueryException, SevereException {
        String methodName = "lookFor";
        getLogger().entering(getClass().getName(), methodName, query);

        Collection result = null;
        try {
            result = doLookFor(query);
        } catch (QueryException qEx) {
            getLogger().logp(Level.SEVERE, getClass().getName(), methodName,
                    "Error buscando objetos persistentes.", qEx);
            throw qEx;
        } catch (Exception ex) {
            getLogger().logp(Level.SEVERE, getClass().getName(), methodName,
                    "Error buscando objetos persistentes.", ex);
            throw new SevereException(ex);
        } finally {
            getLogger().exiting(getClass().getName(), methodName, result);
        }

        return result;
    }

    /**
     * Runs outside any transaction, including an injected one. The caller closes the result set's
     * statement.
     */
    private ResultSet resolveResultSet(Query query) throws Exception {
        QueryResolverService qrService = getQueryResolver();
        Statement stmt = qrService.resolveQuery(query);
        return stmt.getResultSet();
    }

    protected IPersistent doLookForPersistent(Query query) throws Exception {
        ResultSet rs = resolveResultSet(query);

        try {
            if (rs.next()) {
                // A new instance for each row comes from the subclass factory.
                IPersistent object = buildIPersistent();
                object.setData(rs);
                return object;
            } else {
                // Passes null, so subclass implementations must accept a null argument.
                throw buildNonExistingException(null);
            }
        } finally {
            // The statement is reached through the result set because resolveResultSet returns
            // only the ResultSet.
            rs.getStatement().close();
        }
    }

    protected Collection doLookFor(Query query) throws Exception {
        ResultSet rs = resolveResultSet(query);

        // The LinkedList keeps objects in the order the result set returns its rows.
        Collection auxVec = new LinkedList();
        try {
            while (rs.next()) {
                IPersistent object = buildIPersistent();
                object.setData(rs);
                auxVec.add(object);
            }
        } finally {
            rs.getStatement().close();
        }

        return auxVec;
    }

    /**
     * buildIPersistent.
     * Metodo que deberan implementar las clases derivadas y que debe
     * devolver una nueva instancia correspondiente.
     *
     */
    protected abstract IPersistent buildIPersistent();

    /**
     * buildNonExistingException.
     * Metodo que deberan implementar las clases derivadas y que debe
     * devolver una nueva instancia de la clase correspondiente.
     *
     * @param pers IPersistent
     */
    protected abstract NonExistingException buildNonExistingException(IPersistent pers);

    // Detects unique-constraint violations from the text of the exception's stack trace
    private boolean isDuplicateKeyError(SQLException e) {
        // Searches the whole printed trace, including nested causes, after lower-casing; for
        // example "UNIQUE constraint failed" matches, and the text is built up to twice.
        return (exceptionToString(e).toLowerCase().indexOf("duplicate") >= 0) ||
                (exceptionToString(e).toLowerCase().indexOf("unique") >= 0);
    }

    protected String exceptionToString(Exception e) {
        StringWriter strWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(strWriter);
        // printStackTrace writes the exception class, message, frames and any cause chain into the
        // buffer.
        e.printStackTrace(writer);
        return strWriter.getBuffer().toString();
    }
}
