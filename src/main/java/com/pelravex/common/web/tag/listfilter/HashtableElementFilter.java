/*
 * Adapts filters to rows stored as Hashtables. doFilterElement casts the element, fetches the
 * entry under hashKey and hands only that value to the subclass's doFilterElementHash, so the
 * range checks see just the one column.
 */
package com.pelravex.common.web.tag.listfilter;

import java.util.Hashtable;

public abstract class HashtableElementFilter extends BaseElementFilter
{
  //-------------------------------------------------------------------
  //  Class Fields
  //-------------------------------------------------------------------
  String hashKey = null;
  //-------------------------------------------------------------------
  //  Class Methods
  //-------------------------------------------------------------------
  public void setHashKey( String hashKey )
  {
    this.hashKey = hashKey;
  }
  
  public String getHashKey()
  {
    return hashKey;
  }
  
  protected boolean doFilterElement( Object element )
  {
    Hashtable hashElement = (Hashtable)element;
    // A missing key gives null here; NumericRangeHashFilter, for one, then reads it as zero.
    Object hashValue = hashElement.get( getHashKey() );
    return doFilterElementHash( hashValue );
  }
  
  protected abstract boolean doFilterElementHash( Object element );
  
  protected void releaseAttributes()
  {
    super.releaseAttributes();
    hashKey = null;
  }
  
}
