/*
 * Sends form parameters as an application/x-www-form-urlencoded POST body that is built once in
 * the constructor.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * Helper request to upload form parameter.
 */
public class PostRequest  extends HttpRequest {
  private final HttpBody body;
  private final String UTF8 = "UTF-8";

  public PostRequest(Session session, Path resourcePath, Map formParameters) {
    super(session, "POST", resourcePath);
    StringBuffer buf = new StringBuffer();
    try {
      // Each key and value is URL-encoded as UTF-8 and pairs are joined with &, in the map's key
      // order; for example a b mapped to c&d becomes a+b=c%26d.
      for (Iterator it = formParameters.keySet().iterator(); it.hasNext(); ) {
        String rawKey = (String)it.next();
        String key = URLEncoder.encode(rawKey, UTF8);
        String value = URLEncoder.encode((String)formParameters.get(rawKey), UTF8);
        buf.append(key).append("=").append(value);
        if (it.hasNext()) buf.append("&");
      }
    } catch (UnsupportedEncodingException uee) { }
    body = new HttpBody("application/x-www-form-urlencoded", buf.toString().getBytes());
  }
  
  protected HttpBody getBody() {
    return body;
  }

}
