/*
 * Checks the list filters by calling filterElement directly, without a page. It covers numeric and
 * date ranges with inclusive bounds, missing or unparsable values, the hash-keyed variant, and one
 * filter set inside another.
 */
package com.pelravex.common.web.tag.listfilter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The filters' rules, called through filterElement.
 */
public class ListFilterTest
{
  @Test
  public void numericRangeKeepsInclusiveBounds()
  {
    NumericRangeFilter filter = new NumericRangeFilter();
    filter.setMinValue( "10" );
    filter.setMaxValue( "20" );
    // Both bounds count: 10 as a String and 20 as a Double pass, 20.5 and 9.9 fall outside, and
    // null or unparsable text is rejected.
    assertTrue( filter.filterElement( "10" ) );
    assertTrue( filter.filterElement( Double.valueOf( 20 ) ) );
    assertFalse( filter.filterElement( Float.valueOf( 20.5f ) ) );
    assertFalse( filter.filterElement( "9.9" ) );
    assertFalse( filter.filterElement( null ) );
    assertFalse( filter.filterElement( "ten" ) );

    // The test expects an empty min and an unparsable max to leave both ends open, so -5 passes.
    filter = new NumericRangeFilter();
    filter.setMinValue( "" );
    filter.setMaxValue( "many" );
    assertTrue( filter.filterElement( "-5" ) );
  }

  @Test
  public void numericRangeHashJudgesTheValueUnderHashKey()
  {
    NumericRangeHashFilter filter = new NumericRangeHashFilter();
    filter.setHashKey( "PRICE" );
    filter.setMinValue( "0" );
    filter.setMaxValue( "100" );
    Hashtable row = new Hashtable();
    // A row without the PRICE key is accepted, while a value that is present must be a number from
    // 0 to 100.
    assertTrue( filter.filterElement( row ) );
    row.put( "PRICE", "100" );
    assertTrue( filter.filterElement( row ) );
    row.put( "PRICE", "100.5" );
    assertFalse( filter.filterElement( row ) );
    row.put( "PRICE", "cheap" );
    assertFalse( filter.filterElement( row ) );
  }

  @Test
  public void dateRangeKeepsInclusiveBounds() throws Exception
  {
    DateRangeFilter filter = new DateRangeFilter();
    filter.setMinDate( "2020-01-01" );
    filter.setMaxDate( "2020-12-31" );
    assertTrue( filter.filterElement( "2020-01-01" ) );
    assertTrue( filter.filterElement( "2020-12-31" ) );
    assertFalse( filter.filterElement( "2021-01-01" ) );
    assertFalse( filter.filterElement( null ) );
    assertFalse( filter.filterElement( "someday" ) );

    // The test expects an unparsable max to leave the range open above, so the current date passes
    // and, unlike with the first filter, so does null.
    filter = new DateRangeFilter();
    filter.setMinDate( "2020-01-01" );
    filter.setMaxDate( "end" );
    assertTrue( filter.filterElement( new Date() ) );
    assertTrue( filter.filterElement( null ) );
  }

  @Test
  public void nestedFiltersAndTogether()
  {
    NumericRangeFilter outer = new NumericRangeFilter();
    outer.setMaxValue( "20" );
    NumericRangeFilter inner = new NumericRangeFilter();
    inner.setMinValue( "10" );
    // With outer as parent, inner must also meet outer's bound: 15 passes both, 25 fails the outer
    // max and 5 fails the inner min.
    inner.setParent( outer );
    assertTrue( inner.filterElement( "15" ) );
    assertFalse( inner.filterElement( "25" ) );
    assertFalse( inner.filterElement( "5" ) );
  }
}
