/*
 * Unchecked exception for bean reflection and conversion failures; only code in this package can
 * construct it.
 */
package com.sap.dtr.cmdlinefwk.beanutil;

public class BeanException extends RuntimeException
{
  BeanException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  BeanException(String msg)
  {
    super(msg);
  }

  BeanException(Throwable cause)
  {
    super(cause);
  }
}
