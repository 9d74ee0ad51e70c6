/*
 * Range filter for one Hashtable column: the value under hashKey is parsed as a float and passes
 * when it lies within the optional inclusive bounds set through setMinValue and setMaxValue.
 * Bounds count as set only while their string fields are non-null. Blank or non-numeric input
 * therefore keeps the previous bound, and releaseAttributes clears both.
 */
package com.pelravex.common.web.tag.listfilter;

public class NumericRangeHashFilter extends HashtableElementFilter
{
  //-------------------------------------------------------------------
  //  Class Fields
  //-------------------------------------------------------------------
  private String minValueString = null;
  private float minValue = -1;
  private String maxValueString = null;
  private float maxValue = -1;
  //-------------------------------------------------------------------
  //  Class Methods
  //-------------------------------------------------------------------
  public void setMinValue( String _minValue )
  {
    if( _minValue != null && !_minValue.equals( "" ) )
    {
      try
      {
        minValue = Float.parseFloat( _minValue );
        minValueString = _minValue;
      }
      catch( NumberFormatException nfe )
      {
        getLogger().warning( "Valor mínimo no es un número" );
      }
    }
  }
  
  public String getMinValue()
  {
    return minValueString;
  }
  
  public void setMaxValue( String _maxValue )
  {
    if( _maxValue != null && !_maxValue.equals( "" ) )
    {
      try
      {
        maxValue = Float.parseFloat( _maxValue );
        maxValueString = _maxValue;
      }
      catch( NumberFormatException nfe )
      {
        getLogger().warning( "Valor máximo no es un número" );
      }
    }
  }
  
  public String getMaxValue()
  {
    return maxValueString;
  }
  
  protected boolean doFilterElementHash( final Object element )
  {
    boolean maxTrue = true;
    boolean minTrue = true;
    float currentValue;
    Object currentElement = element;
    // A missing or null column value is read as "0", so a row without the key passes only if zero
    // is in range.
    if( currentElement == null )
    {
      currentElement = "0";
    }
    try
    {
      // The value must be a String, and parsing is in float precision: for example "10.0000001"
      // rounds to 10 and passes a max of 10.
      currentValue = Float.parseFloat( (String)currentElement );
    }
    catch( NumberFormatException nfe )
    {
      getLogger().warning( "Valor " + currentElement + " de la hashtable no es un número." );
      return false;
    }
    if( maxValueString != null )
    {
      maxTrue = currentValue <= maxValue;
    }
    if( minValueString != null )
    {
      minTrue = minValue <= currentValue;
    }
    return maxTrue && minTrue;
  }
  
  protected void releaseAttributes()
  {
    super.releaseAttributes();
    minValueString = null;
    maxValueString = null;
  }
}
