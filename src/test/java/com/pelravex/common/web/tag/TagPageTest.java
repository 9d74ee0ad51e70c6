/*
 * Starts embedded Tomcat on a free port with the webapp under src/test/webapp, backed by an H2
 * table of five rows. It then fetches rows.jsp twice to check which rows the nested filters let
 * through.
 */
package com.pelravex.common.web.tag;

import static org.junit.Assert.assertEquals;

import com.pelravex.query.resolver.QueryResolverService;
import com.pelravex.utils.ServiceUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.apache.catalina.startup.Tomcat;
import org.junit.Test;

/**
 * A JSP page with qrIterator inside two nested numericRangeHashFilters, served by embedded Tomcat 9.
 */
public class TagPageTest
{
  @Test
  public void pageListsRowsWithinBothFilters() throws Exception
  {
    // This connection stays open for the whole test, so the in-memory database that the page's
    // resolver queries still holds table t.
    try( Connection db = DriverManager.getConnection( "jdbc:h2:mem:page" ) )
    {
      // Rows n = 1 to 5, named r1 to r5.
      db.createStatement().execute( "CREATE TABLE t(n INT, name VARCHAR(9)) AS SELECT x, 'r' || x FROM SYSTEM_RANGE(1, 5)" );
      Properties sql = new Properties();
      sql.setProperty( "rows", "SELECT n, name FROM t ORDER BY n" );
      ServiceUtils.registerService( "QueryResolverService", new QueryResolverService( "jdbc:h2:mem:page", sql ) );

      Tomcat tomcat = new Tomcat();
      tomcat.setBaseDir( Files.createTempDirectory( "tomcat" ).toString() );
      // Port 0 lets the system pick a free port, which is read back from the connector below.
      tomcat.setPort( 0 );
      tomcat.getConnector().setProperty( "address", "localhost" );
      tomcat.addWebapp( "", new File( "src/test/webapp" ).getAbsolutePath() );
      tomcat.start();
      try
      {
        String page = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/rows.jsp";
        // min=2 and max=4 must keep r2 to r4; with min empty the test expects that bound to be
        // open, so r1 passes as well.
        assertEquals( "[r2][r3][r4]", get( page + "?min=2&max=4" ) );
        assertEquals( "[r1][r2][r3][r4]", get( page + "?min=&max=4" ) );
      }
      finally
      {
        tomcat.stop();
        tomcat.destroy();
      }
    }
  }

  private String get( String url ) throws Exception
  {
    try( InputStream in = new URL( url ).openStream() )
    {
      // Whitespace is stripped, so the comparison ignores the page's layout.
      return new String( in.readAllBytes(), StandardCharsets.UTF_8 ).replaceAll( "\\s", "" );
    }
  }
}
