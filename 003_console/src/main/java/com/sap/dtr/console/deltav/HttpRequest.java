/*
 * Base for one HTTP request: it holds the method, target href and session, builds its headers once
 * on first use, and hands itself to the session's connection to send. initHeaders adds host,
 * keep-alive and Basic authorization headers, then optional on-behalf-of and Fusion-Aware headers,
 * then the session cookies whose path matches the href. After those come subclass headers, then
 * length and type taken from getBody. Because the headers are cached, calling setOnBehalfOf or
 * setHref after the first getHeaders no longer changes them.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;
import com.sap.dtr.console.basis.Codecs;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

public abstract class HttpRequest
{
  private String httpMethodName;
  private Href resourceHref;
  private Session session;
  private HttpHeaders headers;
  private String onBehalfOfUser;

  protected HttpRequest(Session session, String httpMethodName, Path resourcePath)
  {
    this.session = session;
    this.httpMethodName = httpMethodName;

    this.resourceHref = session.createHref(resourcePath);
  }

  protected HttpRequest(Session session, String httpMethodName, Href href)
  {
    this.session = session;
    this.httpMethodName = httpMethodName;
    this.resourceHref = href;
  }
  
  public final void setOnBehalfOf(String user)
  {
    onBehalfOfUser = user;
  }
  
  public String getMethod()
  {
    return httpMethodName;
  }
  
  public Href getHref()
  {
    return resourceHref;
  }

  void setHref(Href href)
  {
    this.resourceHref = href;
  }
  
  HttpHeaders getHeaders()
  {
    if(headers == null)
    {
      initHeaders();
    }
    
    return headers;
  }

  private void initHeaders()
  {
    headers = new HttpHeaders();

    headers.add(new HttpHeader("Host", session.getConnection().getHost()));
    headers.add(new HttpHeader("Connection", "Keep-Alive"));
    // The credentials are joined as user:password and then Base64-encoded; for example, user a
    // with password b gives the text a:b before encoding.
    String base64EncodedUserPass =
      Codecs.base64Encode(session.getUser() + ':' + session.getPassword());
    headers.add(new HttpHeader("Authorization", "Basic " + base64EncodedUserPass));
    if(onBehalfOfUser != null)
    {
      headers.add(new HttpHeader("xcm-on-behalf-of", onBehalfOfUser));
    }
    if (session.isFusionAware())
    {
      headers.add(new HttpHeader("Fusion-Aware", null));
    }

    Set sessionCookies = session.getSessionCookies();
    for (Iterator it = sessionCookies.iterator(); it.hasNext();)
    {
      SessionCookie c = (SessionCookie) it.next();
      if (c.isValidForPath(resourceHref.getPath()))
      {
        headers.add(
          new HttpHeader("Cookie", c.getName() + "=" + c.getValue())); 
      }
    }

    // Subclass headers come after the common ones and before the body headers.
    getRequestSpecificHeaders(headers);

    // getBody is called here to take the body's length and type. For XML requests this builds the
    // body, so validation errors thrown in writeXml surface from getHeaders.
    HttpBody body = getBody();
    if (body != null)
    {
      headers.add(
        new HttpHeader("Content-Length", Long.toString(body.getLength(), 10)));
      String contentType = body.getContentType();
      if(contentType != null)
      {
        headers.add(new HttpHeader("Content-Type", contentType));
      }
    }

  }

  protected void getRequestSpecificHeaders(HttpHeaders headers)
  {
    // intentional no op
  }

  protected HttpBody getBody()
  {
    return null;
  }

  protected final Session getSession()
  {
    return session;
  }

  public final void execute(IResponseProcessor processor) 
    throws IOException, ResponseParsingException
  {
    // Both execute forms hand this request to the session's connection; the second also passes
    // consumeResponse through.
    session.getConnection().sendRequest(this, processor);
  }

  public final void execute(IResponseProcessor processor, boolean consumeResponse) 
    throws IOException, ResponseParsingException
  {
    session.getConnection().sendRequest(this, processor, consumeResponse);
  }

  public String toString()
  {
    return httpMethodName + " " + resourceHref;
  }
}
