/*
 * Contract shared by filter tags: filterElement returns true when the given element passes the
 * filter.
 */
package com.pelravex.common.web.tag.listfilter;

public interface IElementFilter
{
  //-------------------------------------------------------------------
  //  Class Methods
  //-------------------------------------------------------------------
  public boolean filterElement( Object element );
}
