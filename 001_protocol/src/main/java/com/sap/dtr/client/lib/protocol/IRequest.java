package com.sap.dtr.client.lib.protocol;

import java.io.IOException;
import java.util.Iterator;

/**
 * A request to be sent to the server thru an <code>IConnection</code>: a method, the path of
 * a resource, headers and an optional entity (the body).
 */
public interface IRequest
{
  /**
   * Returns the method of this request, for example "PUT" or "CHECKIN".
   */
  public String getMethod();

  /**
   * Returns the path of the resource that this request is sent to.
   */
  public String getPath();

  /**
   * Returns the entity to be sent as the body of this request, or null if it has no body.
   */
  public IRequestEntity getRequestEntity();

  /**
   * Returns the header with the given name (compared without regard to case), or null if this
   * request has no such header.
   */
  public Header getHeader( String name );

  /**
   * Returns the names of the headers of this request, in the order in which they were set.
   *
   * @return an Iterator over Strings.
   */
  public Iterator getHeaderNames();

  /**
   * Is called with the response to this request: parses the response with the parser of this
   * request and keeps the response together with the parsed entity.
   *
   * @param path the path of this request.
   * @param response the response received for this request.
   *
   * @throws IOException If the body of the response cannot be read.
   * @throws HTTPException If the body of the response cannot be parsed.
   */
  public void afterPerform( String path, IResponse response ) throws IOException, HTTPException;
}
