/*
 * Fixes the body of XML requests. Each getBody call starts a new XML builder, lets the subclass's
 * writeXml fill it and returns the built body, so writeXml runs again on every call.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.basis.xml.XmlBuilder;

public abstract class HttpXmlRequest extends HttpRequest
{
  protected HttpXmlRequest(Session session, String httpMethodName, Path resourcePath)
  {
    super(session, httpMethodName, resourcePath);
  }

  protected HttpXmlRequest(Session session, String httpMethodName, Href href)
  {
    super(session, httpMethodName, href);
  }
  
  protected final HttpBody getBody()
  {
    IXmlBuilder b = XmlBuilder.create();
    b.startXml();

    writeXml(b);

    return b.createRequestBody();
  }

  protected abstract void writeXml(IXmlBuilder b);

}
