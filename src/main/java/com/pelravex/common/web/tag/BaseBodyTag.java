package com.pelravex.common.web.tag;

import java.util.logging.Logger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Base for body tags: starts through initTag and includes its body in the page. Attributes are
 * cleared when the tag ends, so a pooled handler carries nothing over to its next use.
 */
public abstract class BaseBodyTag extends BodyTagSupport
{
  //-------------------------------------------------------------------
  //  Class Methods
  //-------------------------------------------------------------------
  protected Logger getLogger()
  {
    return Logger.getLogger( getClass().getName() );
  }
  
  protected abstract void initTag() throws JspException;
  
  public int doStartTag() throws JspException
  {
    initTag();
    return EVAL_BODY_INCLUDE;
  }
  
  public int doEndTag() throws JspException
  {
    releaseAttributes();
    return EVAL_PAGE;
  }
  
  /**
   * Subclasses clear their own attributes and call super.
   */
  protected void releaseAttributes()
  {
  }
  
  public void release()
  {
    releaseAttributes();
    super.release();
  }
}
