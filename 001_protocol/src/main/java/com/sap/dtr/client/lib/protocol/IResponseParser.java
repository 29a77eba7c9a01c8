package com.sap.dtr.client.lib.protocol;

import java.io.IOException;

/**
 * Interface for a low-level protocol reponse parser.
 */

public interface IResponseParser
{
  /**
   * Analyzes and re-assmbles the data of the response in HTTP protocol for the given Content-Type
   * and message stream.
   *
   * @param contentType   String indentifying the content entity type of the message.
   * @param response    A newly allocated object for receiving the data.
   *
   * @return this parser. Throws an exception in status FAILED. If the message contained no body,
   *         the response is assumed to be complete.
   *
   * @throws IOException If the method fails to read from the stream.
   * @throws HTTPException Any error occurred for which the HTTP 1.0/1.1 specification has an error
   * value.
   */
  public IResponseEntity parse( String contentType, IResponse response )
          throws IOException, HTTPException;
}
