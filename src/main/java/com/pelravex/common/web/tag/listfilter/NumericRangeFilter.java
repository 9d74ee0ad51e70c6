/*
 * Passes elements whose numeric value lies within an optional inclusive range, with bounds given
 * as strings through setMinValue and setMaxValue. The string fields mark which bounds are set, so
 * a blank or non-numeric value keeps the earlier bound. releaseAttributes clears both strings, so
 * the next use starts unbounded.
 */
package com.pelravex.common.web.tag.listfilter;

public class NumericRangeFilter extends BaseElementFilter
{
  //-------------------------------------------------------------------
  //  Class Fields
  //-------------------------------------------------------------------
  private String minValueString = null;
  /**
   * The -1 start value is never compared unless minValueString is also set; the same holds for
   * maxValue.
   */
  private double minValue = -1;
  private String maxValueString = null;
  private double maxValue = -1;
  //-------------------------------------------------------------------
  //  Class Methods
  //-------------------------------------------------------------------
  public void setMinValue( String _minValue )
  {
    if( _minValue != null && !_minValue.equals( "" ) )
    {
      try
      {
        minValue = Double.parseDouble( _minValue );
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
        maxValue = Double.parseDouble( _maxValue );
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
  
  protected boolean doFilterElement( final Object element )
  {
    Object currentElement = element;
    // A null element counts as zero: with a min of 1 it fails, and with no bounds it passes.
    if( currentElement == null )
    {
      currentElement = "0";
    }
    boolean maxTrue = true;
    boolean minTrue = true;
    double currentValue;
    if( currentElement instanceof Float )
    {
      currentValue = ((Float)currentElement).doubleValue();
    }
    else if( currentElement instanceof Double )
    {
      currentValue = ((Double)currentElement).doubleValue();
    }
    else
    {
      // Values other than Float or Double are cast to String and parsed, and a non-numeric string
      // such as abc is logged and rejected. Example: with min 5 and max 10, the element "7.5"
      // gives 7.5, which passes both checks, while "12" fails the max.
      try
      {
        currentValue = Double.parseDouble( (String)currentElement );
      }
      catch( NumberFormatException nfe )
      {
        getLogger().warning( "Valor " + currentElement + " de la hashtable no es un número." );
        return false;
      }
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
