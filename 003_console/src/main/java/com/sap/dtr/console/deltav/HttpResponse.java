/*
 * Base for a received response. It holds the status, headers, body stream and the request that
 * produced it, and lets subclasses route themselves to an IResponseProcessor through process.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;
import com.sap.dtr.console.io.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

public abstract class HttpResponse
{
  private ResponseStatus status;
  private HttpHeaders headers;
  /**
   * Protected so that subclasses can read the body stream directly.
   */
  protected InputStream responseBody;
  private final HttpRequest request;

  protected HttpResponse(
    ResponseStatus status,
    HttpHeaders headers,
    InputStream responseBody,
    HttpRequest request)
  {
    this.status = status;
    this.headers = headers;
    this.responseBody = responseBody;
    this.request = request;
  }

  public ResponseStatus getStatus()
  {
    return status;
  }

  public HttpHeaders getHeaders()
  {
    return headers;
  }

  public InputStream getBody()
  {
    return responseBody;
  }

  public abstract void process(IResponseProcessor processor);

  public void consumeResponseBodyStream() throws IOException
  {
    StreamUtil.consumeStream(responseBody); 
  }
  
  public HttpRequest getRequest()
  {
    return request;
  }

  public Session getSession()
  {
    if(request != null)
    {
      return request.getSession();
    }
    
    return null;
  }

  /**
   * Needs a non-null request, unlike getSession. Each header matched by the exact lowercase name
   * set-cookie is parsed, and any that parse to null are skipped.
   */
  public void assignSessionCookies()
  {
    Session session = request.getSession();

    HttpHeader[] setCookieHeaders = headers.getAll("set-cookie");
    for (int i = 0; i < setCookieHeaders.length; i++)
    {
      SessionCookie sessionCookie =
        SessionCookie.createFrom(setCookieHeaders[i].value());

      if (sessionCookie != null)
      {
        session.assignCookie(sessionCookie);
      }
    }
  }

}
