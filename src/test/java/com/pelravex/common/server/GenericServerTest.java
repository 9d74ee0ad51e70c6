/*
 * Tests GenericServer through ItemServer, which builds Item objects and throws
 * ItemNotFoundException, against a new H2 in-memory database per test with item and label tables
 * and named SQL. An Item writes an item row and one label row per label, so each test counts rows
 * through its own connection db to see what a server call left committed. setUp registers the
 * resolver in ServiceUtils under QueryResolverService, and most tests never hand it to the server
 * directly. Other tests call setQueryResolverService or setTransactionId to swap in a recording or
 * failing resolver, or to join a caller's transaction. The key-clash tests rely on the UNIQUE
 * constraints on item.name and on (item_id, label).
 */
package com.pelravex.common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelravex.common.data.Entity;
import com.pelravex.common.data.IPersistent;
import com.pelravex.common.exception.NonExistingException;
import com.pelravex.common.exception.UniqueKeyException;
import com.pelravex.query.resolver.QueryResolverService;
import com.pelravex.query.resolver.data.Query;
import com.pelravex.query.resolver.data.TransactionId;
import com.pelravex.query.resolver.data.exception.QueryException;
import com.pelravex.query.resolver.data.exception.QuerySQLException;
import com.pelravex.utils.ServiceUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * GenericServer jobs through a caller's subclass over H2 in memory. No name here holds the words
 * GenericServer takes for a key violation, since it reads them from the whole stack trace.
 */
public class GenericServerTest {

    /** An item row with one label row per label, inserted with the item's new id. */
    static class Item extends Entity {
        long id;
        String name;
        /**
         * Empty by default, so an item made without labels has no secondary inserts.
         */
        String[] labels = {};

        public Query getMainInsertQuery() {
            return new Query("item.insert", name);
        }

        public Query getSelectQuery() {
            return new Query("item.select", id);
        }

        /**
         * Built on each call from the current id, so once the main insert has set the id, the
         * label rows carry it; labels a and b with id 1 give label.insert (1, a) and (1, b).
         */
        public Query[] getSecondaryInsertQueries() {
            Query[] queries = new Query[labels.length];
            for (int i = 0; i < labels.length; i++) {
                queries[i] = new Query("label.insert", id, labels[i]);
            }
            return queries;
        }

        public Query[] getUpdateQueries() {
            // Both updates write the item's name, into its row and into its label rows, so
            // modifyRunsEveryUpdate can see that each one ran.
            return new Query[] {new Query("item.update", name, id), new Query("label.update", name, id)};
        }

        public Query[] getDeleteQueries() {
            // Deletes the item row and its label rows; removeRunsEveryDelete expects both tables
            // to end up empty.
            return new Query[] {new Query("item.delete", id), new Query("label.delete", id)};
        }

        public void setData(ResultSet rs) throws SQLException {
            // H2 upper-cases unquoted identifiers, so the columns are read as ID and NAME.
            id = rs.getLong("ID");
            name = rs.getString("NAME");
        }

        public void setId(long id) {
            this.id = id;
        }
    }

    /** A persistent object that is not an entity: one label row. */
    static class Label implements IPersistent {
        /**
         * Label is only ever created in these tests, so its select, update and delete queries are
         * null.
         */
        public Query getSelectQuery() {
            return null;
        }

        public Query[] getSecondaryInsertQueries() {
            // A fixed row (7, x), which createNonEntityRunsSecondaryInsertsOnly looks for.
            return new Query[] {new Query("label.insert", 7, "x")};
        }

        public Query[] getUpdateQueries() {
            return null;
        }

        public Query[] getDeleteQueries() {
            return null;
        }

        public void setData(ResultSet rs) {
        }
    }

    /**
     * A subclass, so the tests can check that the server throws the exception ItemServer builds,
     * not a bare NonExistingException.
     */
    static class ItemNotFoundException extends NonExistingException {
        ItemNotFoundException() {
            super("item not found");
        }
    }

    static class ItemServer extends GenericServer {
        protected IPersistent buildIPersistent() {
            return new Item();
        }

        protected NonExistingException buildNonExistingException(IPersistent pers) {
            return new ItemNotFoundException();
        }
    }

    /**
     * Gives each test a distinct database name, so rows from an earlier test are never seen while
     * the connections it opened may still be open.
     */
    private static int databases = 0;
    private String url;
    private Properties sql = new Properties();
    private Connection db;
    private QueryResolverService qr;
    /**
     * JUnit builds a new test instance per test, so each test starts with a new server.
     */
    private ItemServer server = new ItemServer();

    @Before
    public void setUp() throws Exception {
        url = "jdbc:h2:mem:server" + (++databases);
        db = DriverManager.getConnection(url);
        // The UNIQUE name and the UNIQUE(item_id, label) pair are the clashes the tests provoke;
        // note is never written, so it stays NULL.
        db.createStatement().execute("CREATE TABLE item(id BIGINT AUTO_INCREMENT PRIMARY KEY,"
                + " name VARCHAR(20) NOT NULL UNIQUE, note VARCHAR(20))");
        db.createStatement().execute("CREATE TABLE label(item_id BIGINT, label VARCHAR(20),"
                + " UNIQUE(item_id, label))");
        sql.setProperty("item.insert", "INSERT INTO item(name) VALUES(?)");
        sql.setProperty("item.select", "SELECT id, name, note FROM item WHERE id = ?");
        sql.setProperty("item.update", "UPDATE item SET name = ? WHERE id = ?");
        sql.setProperty("item.delete", "DELETE FROM item WHERE id = ?");
        sql.setProperty("item.byName", "SELECT id, name, note FROM item WHERE name LIKE ? ORDER BY id");
        sql.setProperty("label.insert", "INSERT INTO label(item_id, label) VALUES(?, ?)");
        sql.setProperty("label.update", "UPDATE label SET label = ? WHERE item_id = ?");
        sql.setProperty("label.delete", "DELETE FROM label WHERE item_id = ?");
        qr = new QueryResolverService(url, sql);
        // Registered under the name the server finds it by; each test registers again, replacing
        // the previous test's resolver.
        ServiceUtils.registerService("QueryResolverService", qr);
    }

    @After
    public void tearDown() throws Exception {
        db.close();
    }

    private Item item(String name, String... labels) {
        Item item = new Item();
        item.name = name;
        item.labels = labels;
        return item;
    }

    /**
     * Counts through the test's own connection, which sees only committed rows; the argument is
     * the rest of a FROM clause, such as label WHERE item_id = 1.
     */
    private int count(String sql) throws SQLException {
        ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM " + sql);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void getReadsOneObjectBySelectQuery() throws Exception {
        Item created = item("bolt", "a");
        // Creating first gives the item an id, which the read then selects by.
        server.doCreatePersistent(created);
        Item read = new Item();
        read.id = created.id;
        server.doGetPersistent(read);
        assertEquals("bolt", read.name);

        // An id 100 past the created one matches no row, so the read must raise the subclass
        // exception that ItemServer builds.
        read.id = created.id + 100;
        try {
            server.doGetPersistent(read);
            fail();
        } catch (ItemNotFoundException expected) {
        }
    }

    @Test
    public void createEntitySetsIdThenRunsSecondaryInserts() throws Exception {
        // Two labels must give two label rows holding the id from the main insert, which shows the
        // id is set before the secondary inserts are built.
        Item item = item("bolt", "a", "b");
        server.doCreatePersistent(item);
        assertTrue(item.id > 0);
        assertEquals(2, count("label WHERE item_id = " + item.id));
    }

    @Test
    public void createNonEntityRunsSecondaryInsertsOnly() throws Exception {
        // Label is not an entity, so only its secondary insert runs and no item row appears.
        server.doCreatePersistent(new Label());
        assertEquals(0, count("item"));
        assertEquals(1, count("label WHERE item_id = 7 AND label = 'x'"));
    }

    @Test
    public void modifyRunsEveryUpdate() throws Exception {
        Item item = item("bolt", "a");
        server.doCreatePersistent(item);
        item.name = "nut";
        server.doModifyPersistent(item);
        assertEquals(1, count("item WHERE name = 'nut'"));
        assertEquals(1, count("label WHERE label = 'nut'"));
    }

    @Test
    public void removeRunsEveryDelete() throws Exception {
        Item item = item("bolt", "a");
        server.doCreatePersistent(item);
        server.doRemovePersistent(item);
        assertEquals(0, count("item"));
        assertEquals(0, count("label"));
    }

    @Test
    public void lookForPersistentBuildsOneObject() throws Exception {
        server.doCreatePersistent(item("bolt"));
        // One matching row gives one object; no match must give the server's not-found exception.
        Item found = (Item) server.lookForPersistent(new Query("item.byName", "bolt"));
        assertEquals("bolt", found.name);
        try {
            server.lookForPersistent(new Query("item.byName", "nut"));
            fail();
        } catch (ItemNotFoundException expected) {
        }
    }

    @Test
    public void lookForBuildsEveryMatchingObject() throws Exception {
        server.doCreatePersistent(item("bolt"));
        server.doCreatePersistent(item("bar"));
        server.doCreatePersistent(item("nut"));
        // b% matches bolt and bar, and ORDER BY id keeps creation order, so index 1 is bar; no
        // match gives an empty collection, not an exception.
        Collection found = server.lookFor(new Query("item.byName", "b%"));
        assertEquals(2, found.size());
        assertEquals("bar", ((Item) found.toArray()[1]).name);
        assertTrue(server.lookFor(new Query("item.byName", "x%")).isEmpty());
    }

    @Test
    public void serversJoinTheCallersTransaction() throws Exception {
        ItemServer other = new ItemServer();
        // Makes the same writes twice in one shared transaction, rolled back the first time and
        // committed the second, so only the committed pass should leave rows.
        for (boolean commit : new boolean[] {false, true}) {
            TransactionId transId = qr.startTransaction();
            // Both servers use the same resolver and transaction id, so their writes go through
            // one connection.
            server.setQueryResolverService(qr);
            server.setTransactionId(transId);
            other.setQueryResolverService(qr);
            other.setTransactionId(transId);
            server.doCreatePersistent(item("bolt", "a"));
            other.doCreatePersistent(item("nut", "b"));
            // The test's own connection sees no item before the commit, which shows the servers
            // did not commit on their own.
            assertEquals(0, count("item"));
            if (commit) {
                qr.commitTransaction(transId);
            } else {
                qr.rollbackTransaction(transId);
            }
        }
        // Only the committed pass remains: two items and their two labels.
        assertEquals(2, count("item"));
        assertEquals(2, count("label"));
    }

    @Test
    public void keyClashOnCreateLeavesNothing() throws Exception {
        server.doCreatePersistent(item("bolt"));
        try {
            // A second bolt breaks the UNIQUE name.
            server.doCreatePersistent(item("bolt", "a"));
            fail();
        } catch (UniqueKeyException expected) {
        }
        try {
            // The item row goes in, but the repeated label a clashes on (item_id, label); the
            // counts below require that item insert to be undone.
            server.doCreatePersistent(item("nut", "a", "a"));
            fail();
        } catch (UniqueKeyException expected) {
        }
        try {
            // A NULL name breaks NOT NULL, which is no unique key, so the SQL error must surface
            // as QuerySQLException rather than UniqueKeyException.
            server.doCreatePersistent(item(null));
            fail();
        } catch (QuerySQLException expected) {
        }
        // Only the first bolt is left and there are no label rows, so each failed create left
        // nothing behind.
        assertEquals(1, count("item"));
        assertEquals(0, count("label"));
    }

    @Test
    public void keyClashOnModifyKeepsCauseAndChangesNothing() throws Exception {
        server.doCreatePersistent(item("bolt", "a"));
        Item nut = item("nut", "b");
        server.doCreatePersistent(nut);
        // Renaming nut to bolt clashes on update; the UniqueKeyException must wrap the
        // QuerySQLException, and the row must keep its old name.
        nut.name = "bolt";
        try {
            server.doModifyPersistent(nut);
            fail();
        } catch (UniqueKeyException expected) {
            assertTrue(expected.getCause() instanceof QuerySQLException);
        }
        assertEquals(1, count("item WHERE name = 'nut'"));
    }

    @Test
    public void writeTouchingNoRowRaisesNotFoundAndRollsBack() throws Exception {
        // The item has no labels, so label.update and label.delete touch no row; the test expects
        // each write to raise not-found and to undo what the item query did.
        Item item = item("bolt");
        server.doCreatePersistent(item);
        item.name = "nut";
        try {
            server.doModifyPersistent(item);
            fail();
        } catch (ItemNotFoundException expected) {
        }
        try {
            server.doRemovePersistent(item);
            fail();
        } catch (ItemNotFoundException expected) {
        }
        // The item keeps its name and still exists, so both writes to the item row were rolled
        // back.
        assertEquals(1, count("item WHERE name = 'bolt'"));
    }

    @Test
    public void failedTransactionIsRaisedAndNothingIsWritten() throws Exception {
        Item item = item("bolt", "a");
        server.doCreatePersistent(item);
        // A resolver whose commit rolls back and then fails, so each write must raise that
        // QueryException and leave nothing written.
        server.setQueryResolverService(new QueryResolverService(url, sql) {
            public void commitTransaction(TransactionId transId) throws QueryException {
                rollbackTransaction(transId);
                throw new QueryException("commit lost");
            }
        });
        try {
            server.doCreatePersistent(item("nut"));
            fail();
        } catch (QueryException expected) {
        }
        item.name = "nut";
        try {
            server.doModifyPersistent(item);
            fail();
        } catch (QueryException expected) {
        }
        try {
            server.doRemovePersistent(item);
            fail();
        } catch (QueryException expected) {
        }
        // bolt is neither renamed nor removed, and nut was never created.
        assertEquals(1, count("item WHERE name = 'bolt'"));

        // No driver accepts this URL, so DriverManager throws an SQLException, which must surface
        // as QuerySQLException.
        server.setQueryResolverService(new QueryResolverService("jdbc:nowhere", sql));
        try {
            server.doCreatePersistent(new Label());
            fail();
        } catch (QuerySQLException expected) {
        }
    }

    @Test
    public void everyStatementIsClosed() throws Exception {
        List<Statement> opened = new ArrayList<>();
        // Records every statement handed out by either resolveQuery, so the test can check
        // afterwards that the server closed each one.
        QueryResolverService recording = new QueryResolverService(url, sql) {
            public Statement resolveQuery(Query query) throws QueryException {
                opened.add(super.resolveQuery(query));
                return opened.get(opened.size() - 1);
            }

            public Statement resolveQuery(Query query, TransactionId transId) throws QueryException {
                opened.add(super.resolveQuery(query, transId));
                return opened.get(opened.size() - 1);
            }
        };
        server.setQueryResolverService(recording);
        Item bolt = item("bolt");
        server.doCreatePersistent(bolt);
        server.doGetPersistent(bolt);
        server.lookFor(new Query("item.byName", "b%"));
        server.lookForPersistent(new Query("item.byName", "bolt"));
        // In the caller's transaction the connection stays open, so only closing frees them.
        TransactionId transId = recording.startTransaction();
        server.setTransactionId(transId);
        Item nut = item("nut", "a");
        server.doCreatePersistent(nut);
        server.doModifyPersistent(nut);
        server.doRemovePersistent(nut);
        // Checked before the rollback, since ending the transaction closes its connection and with
        // it any statement left open.
        for (Statement stmt : opened) {
            assertTrue(stmt.isClosed());
        }
        recording.rollbackTransaction(transId);
    }

    @Test
    public void unknownQueryNameRaisesQueryException() throws Exception {
        try {
            // A name missing from the properties fails before any SQL runs, so it stays a plain
            // QueryException.
            server.lookFor(new Query("item.nowhere"));
            fail();
        } catch (QueryException expected) {
            assertFalse(expected instanceof QuerySQLException);
        }
    }

    @Test
    public void resolveQueryAsListGivesStringsAndLeavesNullsOut() throws Exception {
        server.doCreatePersistent(item("bolt"));
        // Runs on the auto-commit connection; the ID column comes back as a String, and the NOTE
        // column, never written and so NULL, has no key.
        List rows = qr.resolveQueryAsList(new Query("item.byName", "bolt"));
        Hashtable row = (Hashtable) rows.get(0);
        assertEquals("bolt", row.get("NAME"));
        assertTrue(row.get("ID") instanceof String);
        assertFalse(row.containsKey("NOTE"));
    }
}
