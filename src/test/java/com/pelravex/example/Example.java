/*
 * Shows a caller's setup end to end. It creates an H2 product table and registers a
 * QueryResolverService with the product SQL. ProductServer then creates four products, changes one
 * price, removes one and reads them back by name and in full, printing each step. Then it serves
 * src/test/webapp from embedded Tomcat on localhost at the given port and blocks until the server
 * stops. ProductServer adapts GenericServer to PersistentEntityService and rethrows
 * GenericServer's SevereException as an unchecked exception.
 */
package com.pelravex.example;

import com.pelravex.common.data.Entity;
import com.pelravex.common.data.IPersistent;
import com.pelravex.common.exception.NonExistingException;
import com.pelravex.common.exception.SevereException;
import com.pelravex.common.server.GenericServer;
import com.pelravex.common.server.PersistentEntityService;
import com.pelravex.query.resolver.QueryResolverService;
import com.pelravex.query.resolver.data.Query;
import com.pelravex.query.resolver.data.exception.QueryException;
import com.pelravex.utils.ServiceUtils;

import java.io.File;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.catalina.startup.Tomcat;

/**
 * The caller's part, as a new user writes it: a product server over H2 in memory, then a JSP page
 * that lists the products in embedded Tomcat 9 until stopped. Argument: the port, 8080 if none.
 */
public class Example {

    /** A product row; its id is the table's generated key. */
    public static class Product extends Entity {
        /**
         * Set from the generated key after the main insert, so modify and remove act on the
         * created row.
         */
        long id;
        String name;
        double price;

        public Query getMainInsertQuery() {
            // The id is left out, since the table generates it.
            return new Query("product.insert", name, price);
        }

        public Query getSelectQuery() {
            return new Query("product.select", id);
        }

        public Query[] getSecondaryInsertQueries() {
            // No rows besides the product row, so a create runs only the main insert.
            return new Query[0];
        }

        public Query[] getUpdateQueries() {
            return new Query[] {new Query("product.update", name, price, id)};
        }

        public Query[] getDeleteQueries() {
            return new Query[] {new Query("product.delete", id)};
        }

        /**
         * SELECT * gives ID, NAME and PRICE in H2's upper case; PRICE is DECIMAL(10, 2) and is
         * read back as a double.
         */
        public void setData(ResultSet rs) throws SQLException {
            id = rs.getLong("ID");
            name = rs.getString("NAME");
            price = rs.getDouble("PRICE");
        }

        public void setId(long id) {
            this.id = id;
        }

        public String toString() {
            return id + " " + name + " " + price;
        }
    }

    public static class ProductServer extends GenericServer implements PersistentEntityService {

        /**
         * These methods do not declare SevereException, so it is rethrown unchecked; a query with
         * no match still raises NonExistingException.
         */
        public Entity lookForOne(Query query) throws QueryException, NonExistingException {
            try {
                return (Entity) lookForPersistent(query);
            } catch (SevereException e) {
                throw new IllegalStateException(e);
            }
        }

        public List lookForList(Query query) throws QueryException {
            try {
                // lookFor gives a Collection, and copying it makes the List this method returns.
                return new ArrayList(lookFor(query));
            } catch (SevereException e) {
                throw new IllegalStateException(e);
            }
        }

        public void create(Product product) throws Exception {
            doCreatePersistent(product);
        }

        public void modify(Product product) throws Exception {
            doModifyPersistent(product);
        }

        public void remove(Product product) throws Exception {
            doRemovePersistent(product);
        }

        protected IPersistent buildIPersistent() {
            return new Product();
        }

        protected NonExistingException buildNonExistingException(IPersistent pers) {
            // The message uses pers's toString, which for a Product is id, name and price.
            return new NonExistingException("No such product " + pers);
        }
    }

    public static void main(String[] args) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database until the JVM exits, so the resolver and
        // the page still find the table whatever connections close.
        String url = "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1";
        DriverManager.getConnection(url).createStatement().execute("CREATE TABLE product("
                + "id BIGINT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(30) NOT NULL UNIQUE, price DECIMAL(10, 2))");
        Properties sql = new Properties();
        sql.setProperty("product.insert", "INSERT INTO product(name, price) VALUES(?, ?)");
        // setData reads the columns by label, so the column order of SELECT * does not matter.
        sql.setProperty("product.select", "SELECT * FROM product WHERE id = ?");
        sql.setProperty("product.byName", "SELECT * FROM product WHERE name = ?");
        sql.setProperty("product.update", "UPDATE product SET name = ?, price = ? WHERE id = ?");
        sql.setProperty("product.delete", "DELETE FROM product WHERE id = ?");
        sql.setProperty("product.all", "SELECT * FROM product ORDER BY id");
        ServiceUtils.registerService("QueryResolverService", new QueryResolverService(url, sql));

        ProductServer server = new ProductServer();
        Product[] products = new Product[4];
        String[] names = {"bolt", "nut", "washer", "hinge"};
        double[] prices = {0.25, 0.1, 0.05, 4.5};
        // Each create sets the product's id from the generated key before it is printed, so the
        // lines show ids 1 to 4.
        for (int i = 0; i < products.length; i++) {
            products[i] = new Product();
            products[i].name = names[i];
            products[i].price = prices[i];
            server.create(products[i]);
            System.out.println("created: " + products[i]);
        }
        // bolt's price becomes 0.3 and nut is removed, so the list printed below holds bolt,
        // washer and hinge.
        products[0].price = 0.3;
        server.modify(products[0]);
        System.out.println("modified: " + products[0]);
        server.remove(products[1]);
        System.out.println("removed: " + products[1]);
        System.out.println("lookForOne(washer): " + server.lookForOne(new Query("product.byName", "washer")));
        System.out.println("lookForList(all): " + server.lookForList(new Query("product.all")));

        // A non-numeric argument makes parseInt throw, which ends the program.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(port);
        // Binding to localhost means the page is reached only from this machine.
        tomcat.getConnector().setProperty("address", "localhost");
        // Under exec:java the example's classes are not on the system class path.
        tomcat.addWebapp("", new File("src/test/webapp").getAbsolutePath())
                .setParentClassLoader(Example.class.getClassLoader());
        tomcat.start();
        System.out.println("Open http://localhost:" + port + "/products.jsp?min=0.2&max=5 (Ctrl+C stops)");
        // await blocks the main thread until Tomcat shuts down, so the JVM and its in-memory data
        // stay up while the page is served.
        tomcat.getServer().await();
    }
}
