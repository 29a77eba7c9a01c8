package com.sap.dtr.client.lib.protocol;

/**
 * Signals that a response is malformed, out of sync with the HTTP protocol, or cannot be
 * parsed.
 */
public class HTTPException extends Exception
{
  private static final long serialVersionUID = 2581937047312958203L;

  /**
   * Creates an exception with a message.
   *
   * @param message the detail message.
   */
  public HTTPException( String message )
  {
    super( message );
  }

  /**
   * Creates an exception with a message and a cause.
   *
   * @param message the detail message.
   * @param cause the error that caused this exception.
   */
  public HTTPException( String message, Throwable cause )
  {
    super( message, cause );
  }

  /**
   * Creates an exception for a cause.
   *
   * @param cause the error that caused this exception.
   */
  public HTTPException( Throwable cause )
  {
    super( cause );
  }
}
