/*
 * Resolves a Query by looking up its name in the properties, preparing that SQL on a connection,
 * binding the values to the placeholders in order and executing it. Calls outside a transaction
 * share one auto-commit connection, opened on first use. startTransaction opens a separate
 * connection with auto-commit off and files it under a new TransactionId, which resolveQuery,
 * commitTransaction and rollbackTransaction then look up. Commit or rollback removes that entry
 * and closes its connection. SQL failures surface as QuerySQLException, while a name with no SQL
 * gives a plain QueryException.
 */
package com.pelravex.query.resolver;

import com.pelravex.query.resolver.data.Query;
import com.pelravex.query.resolver.data.TransactionId;
import com.pelravex.query.resolver.data.exception.QueryException;
import com.pelravex.query.resolver.data.exception.QuerySQLException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs named queries over a JDBC database. The properties map each query name to its SQL, with
 * ? placeholders bound to the query's values in order.
 */
public class QueryResolverService {

    private final String url;
    private final Properties queries;
    /**
     * Holds one connection per open transaction; an entry lives from startTransaction until commit
     * or rollback removes it.
     */
    private final Map<TransactionId, Connection> transactions = new ConcurrentHashMap<>();
    /**
     * Source of transaction ids; incrementAndGet makes the first id 1 and keeps ids distinct
     * across threads.
     */
    private final AtomicLong lastTransaction = new AtomicLong();
    private Connection autoCommitConnection = null;

    public QueryResolverService(String url, Properties queries) {
        this.url = url;
        this.queries = queries;
    }

    /**
     * Runs the query outside any transaction and returns its open statement.
     */
    public Statement resolveQuery(Query query) throws QueryException {
        try {
            // The statement comes back still open so the caller can read its result set or
            // generated keys; closing it is the caller's job.
            return execute(getAutoCommitConnection(), query);
        } catch (SQLException e) {
            throw new QuerySQLException(e);
        }
    }

    /**
     * Runs the query in the given transaction and returns its open statement.
     */
    public Statement resolveQuery(Query query, TransactionId transId) throws QueryException {
        try {
            return execute(transactions.get(transId), query);
        } catch (SQLException e) {
            throw new QuerySQLException(e);
        }
    }

    /**
     * Runs the query outside any transaction; one Hashtable a row, column label to value as a
     * String, NULL columns left out.
     */
    public List resolveQueryAsList(Query query) throws QueryException {
        List rows = new LinkedList();
        // Closing both resources here, once the rows are copied, frees the statement that
        // resolveQuery left open.
        try (Statement stmt = resolveQuery(query); ResultSet rs = stmt.getResultSet()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Hashtable row = new Hashtable();
                // JDBC columns are numbered from 1; a NULL column makes getString return null and
                // is skipped, since a Hashtable rejects null values.
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    String value = rs.getString(i);
                    if (value != null) {
                        row.put(meta.getColumnLabel(i), value);
                    }
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            throw new QuerySQLException(e);
        }
        return rows;
    }

    public TransactionId startTransaction() throws QueryException {
        try {
            // A fresh connection per transaction keeps its uncommitted writes apart from the
            // shared auto-commit connection and from other transactions.
            Connection conn = DriverManager.getConnection(url);
            conn.setAutoCommit(false);
            TransactionId transId = new TransactionId(lastTransaction.incrementAndGet());
            transactions.put(transId, conn);
            return transId;
        } catch (SQLException e) {
            throw new QuerySQLException(e);
        }
    }

    public void commitTransaction(TransactionId transId) throws QueryException {
        finishTransaction(transId, true);
    }

    public void rollbackTransaction(TransactionId transId) throws QueryException {
        finishTransaction(transId, false);
    }

    private void finishTransaction(TransactionId transId, boolean commit) throws QueryException {
        // Removing the entry first means the id is gone even if commit or rollback fails;
        // try-with-resources closes the connection either way.
        try (Connection conn = transactions.remove(transId)) {
            if (commit) {
                conn.commit();
            } else {
                conn.rollback();
            }
        } catch (SQLException e) {
            throw new QuerySQLException(e);
        }
    }

    /**
     * Synchronized so two first calls cannot each open a connection; after that every query
     * outside a transaction reuses this one.
     */
    private synchronized Connection getAutoCommitConnection() throws SQLException {
        if (autoCommitConnection == null) {
            autoCommitConnection = DriverManager.getConnection(url);
        }
        return autoCommitConnection;
    }

    private Statement execute(Connection conn, Query query) throws QueryException, SQLException {
        String sql = queries.getProperty(query.getName());
        if (sql == null) {
            throw new QueryException("Unknown query " + query.getName());
        }
        // RETURN_GENERATED_KEYS lets a caller read an insert's generated id from the statement;
        // values bind at 1-based positions, so Query("item.insert", "bolt") puts bolt into the
        // first ?.
        PreparedStatement stmt = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        Object[] values = query.getValues();
        for (int i = 0; i < values.length; i++) {
            stmt.setObject(i + 1, values[i]);
        }
        // execute serves both selects and writes; the caller reads getResultSet or getUpdateCount
        // from the returned statement.
        stmt.execute();
        return stmt;
    }
}
