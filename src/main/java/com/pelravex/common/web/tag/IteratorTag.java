package com.pelravex.common.web.tag;

import com.pelravex.common.web.tag.listfilter.IElementFilter;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.jsp.JspException;

/**
 * Renders its body once per element of the Collection that loadData returns, the element set as
 * the page attribute named by the tag's id. Inside an IElementFilter, only the elements that the
 * filter accepts are rendered.
 */
public abstract class IteratorTag extends BaseBodyTag
{
  //-------------------------------------------------------------------
  //  Class Fields
  //-------------------------------------------------------------------
  private Iterator iterator = null;
  //-------------------------------------------------------------------
  //  Class Methods
  //-------------------------------------------------------------------
  protected abstract Object loadData() throws JspException;
  
  protected void initTag() throws JspException
  {
    iterator = ((Collection)loadData()).iterator();
  }
  
  public int doStartTag() throws JspException
  {
    super.doStartTag();
    return nextElement() ? EVAL_BODY_INCLUDE : SKIP_BODY;
  }
  
  public int doAfterBody() throws JspException
  {
    return nextElement() ? EVAL_BODY_AGAIN : SKIP_BODY;
  }
  
  /**
   * Sets the next element that the parent filter accepts; false when none is left.
   */
  private boolean nextElement()
  {
    while( iterator.hasNext() )
    {
      Object element = iterator.next();
      if( !(getParent() instanceof IElementFilter) || ((IElementFilter)getParent()).filterElement( element ) )
      {
        pageContext.setAttribute( getId(), element );
        return true;
      }
    }
    return false;
  }
  
  protected void releaseAttributes()
  {
    super.releaseAttributes();
    iterator = null;
  }
}
