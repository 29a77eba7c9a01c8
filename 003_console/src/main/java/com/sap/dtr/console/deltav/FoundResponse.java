package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResponseProcessor;

import java.io.InputStream;

/**
 * Extends the HttpResponse with the redirection information contained in a
 * 302 found response.
 * */
public class FoundResponse extends HttpResponse
{

  protected FoundResponse(
    ResponseStatus status,
    HttpHeaders headers,
    InputStream responseBody,
    HttpRequest request)
  {
    super(status, headers, responseBody, request);
  }

  public void process(IResponseProcessor processor)
  {
    processor.process_302_Found(this);
  }

  /**
   * @return the content of the location header or null, if there is no such header.
   */
  public String getLocation()
  {
    HttpHeaders headers = getHeaders();
    // Only a header named exactly "location" matches, since HttpHeaders compares names with
    // equals.
    if(headers.contains("location"))
    {
      // get throws IllegalArgumentException when more than one such header exists.
      HttpHeader locationHeader = headers.get("location");
    
      if(locationHeader != null)
      {
        return locationHeader.value();
      }
    }
    
    return null;
  }
}
