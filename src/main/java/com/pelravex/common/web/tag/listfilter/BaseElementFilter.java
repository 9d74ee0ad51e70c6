/*
 * Base for filter tags that can nest. Each tag applies its own test to an element, and the element
 * passes only if every IElementFilter tag directly enclosing it, up the chain, also accepts it.
 */
package com.pelravex.common.web.tag.listfilter;

import com.pelravex.common.web.tag.BaseBodyTag;

import javax.servlet.jsp.JspException;

public abstract class BaseElementFilter extends BaseBodyTag implements IElementFilter
{
  //-------------------------------------------------------------------
  //  Class Methods
  //-------------------------------------------------------------------
  protected void initTag() throws JspException
  {
  }
  
  protected abstract boolean doFilterElement( Object element );
  
  public boolean filterElement( Object element )
  {
    boolean result = doFilterElement( element );
    // The parent is asked only when this test passed, so the chain stops at the first rejection.
    if( result && getParent() instanceof IElementFilter )
    {
      // Validar el elemento en su parent
      result = ((IElementFilter)getParent()).filterElement( element );
    }
    return result;
  }
}
