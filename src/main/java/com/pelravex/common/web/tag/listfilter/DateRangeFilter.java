/*
 * Passes elements whose date lies within an optional inclusive range, with bounds given as
 * yyyy-MM-dd strings through setMinDate and setMaxDate. Each string field doubles as the flag that
 * its bound is set. A blank or unparsable value therefore leaves the earlier bound in place, and
 * releaseAttributes turns both bounds off by clearing the strings.
 */
package com.pelravex.common.web.tag.listfilter;

import com.pelravex.utils.DateTimeUtils;

import java.text.ParseException;
import java.util.Date;

public class DateRangeFilter extends BaseElementFilter
{
  //-------------------------------------------------------------------
  //  Class Fields
  //-------------------------------------------------------------------
  private String minDateString = null;
  private Date minDate = null;
  private String maxDateString = null;
  private Date maxDate = null;
  //-------------------------------------------------------------------
  //  Class Methods
  //-------------------------------------------------------------------
  public void setMinDate( String _minDate )
  {
    if( _minDate != null && !_minDate.equals( "" ) )
    {
      try
      {
        minDate = DateTimeUtils.getDate( "yyyy-MM-dd", _minDate );
        minDateString = _minDate;
      }
      catch( java.text.ParseException ex )
      {
        getLogger().warning( "Valor mínimo no es una fecha" );
      }
    }
  }
  
  public String getMinDate()
  {
    return minDateString;
  }
  
  public void setMaxDate( String _maxDate )
  {
    if( _maxDate != null && !_maxDate.equals( "" ) )
    {
      try
      {
        maxDate = DateTimeUtils.getDate( "yyyy-MM-dd", _maxDate );
        maxDateString = _maxDate;
      }
      catch( java.text.ParseException ex )
      {
        getLogger().warning( "Valor máximo no es una fecha" );
      }
    }
  }
  
  public String getMaxDate()
  {
    return maxDateString;
  }
  
  protected boolean doFilterElement( Object element )
  {
    // A null element is judged as the current moment, so it passes only if now falls within the
    // range.
    if( element == null )
    {
      element = new Date();
    }
    boolean maxTrue = true;
    boolean minTrue = true;
    Date currentValue;
    if( element instanceof Date )
    {
      currentValue = (Date)element;
    }
    else
    {
      // Anything that is not a Date is cast to String and parsed with the same pattern as the
      // bounds; an unparsable string is logged and rejected.
      try
      {
        currentValue = DateTimeUtils.getDate( "yyyy-MM-dd", (String)element );
      }
      catch( ParseException ex )
      {
        getLogger().warning( "Valor "+element+" de no es una fecha." );
        return false;
      }
    }
    // Both comparisons are inclusive, so a value equal to either bound passes; an unset bound
    // leaves its flag true.
    if( maxDateString != null )
    {
      maxTrue = currentValue.compareTo( maxDate ) <= 0;
    }
    if( minDateString != null )
    {
      minTrue = minDate.compareTo( currentValue ) <= 0;
    }
    return maxTrue && minTrue;
  }
  
  protected void releaseAttributes()
  {
    super.releaseAttributes();
    minDateString = null;
    maxDateString = null;
  }
}
