/*
 * Feeds an iterator tag from a stored query. The page must first put a Query object in the request
 * under the attribute name given by queryKey. loadData then resolves that query through the
 * QueryResolverService, looked up by name, and returns the resulting list.
 */
package com.pelravex.common.web.tag;

import com.pelravex.query.resolver.QueryResolverService;
import com.pelravex.query.resolver.data.Query;
import com.pelravex.utils.ServiceUtils;

import javax.servlet.jsp.JspException;

public class QRIteratorTag extends IteratorTag
{
	//-------------------------------------------------------------------
  //  Class Fields
  //-------------------------------------------------------------------
	String queryKey = null;
  //-------------------------------------------------------------------
  //  Class Methods
  //-------------------------------------------------------------------
  public String getQueryKey()
  {
    return queryKey;
  }
  
  public void setQueryKey( String queryKey )
  {
    this.queryKey = queryKey;
  }
  
  protected Object loadData() throws JspException
  {
    try
    {
      Query query = (Query)pageContext.getRequest().getAttribute( queryKey );
      QueryResolverService qrService = (QueryResolverService)ServiceUtils.getService( "QueryResolverService" );
      return qrService.resolveQueryAsList( query );
    }
    catch( Exception ex )
    {
      // Any exception from reading the query, the service lookup or the resolve step is logged as
      // thrown and rewrapped, so callers see only a JspException.
      getLogger().throwing( getClass().getName(), "loadData", ex );
      throw new JspException( ex );
    }
  }

}
