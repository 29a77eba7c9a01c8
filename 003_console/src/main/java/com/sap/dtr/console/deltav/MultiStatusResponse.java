/*
 * Represents a 207 Multi-Status response and turns its XML body into Resource objects in several
 * shapes. process hands the response to the processor's 207 handler. The array and map getters
 * each build a new DefaultMultistatusResponseParser for the session, let it parse the stored
 * response body and read the result from it; getResourceIterator instead parses on a background
 * thread through MultistatusResponseResourceIterator, and processResources hands a processor to a
 * callback parser. All of them read the same responseBody stream.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.IResourceProcessor;
import com.sap.dtr.console.IResponseProcessor;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * DeltaV hyper text transfer protocol response: 207 Multistatus
 */
public class MultiStatusResponse extends HttpResponse {

  protected MultiStatusResponse(
      ResponseStatus status,
      HttpHeaders headers,
      InputStream responseBody,
      HttpRequest request) {
    super(status, headers, responseBody, request);
  }

  public void process(IResponseProcessor processor) {
    processor.process_207_MultiStatus(this);
  }

  public Resource[] getResources() {
    DefaultMultistatusResponseParser parser =
      new DefaultMultistatusResponseParser(getSession());
    return getResources(parser);
  }

  /**
   * @return Returns all {@link Resource} as {@link Resource}[]
   */
  public Resource[] getAllResources() {
	  DefaultMultistatusResponseParser parser =
		  new DefaultMultistatusResponseParser(getSession());
	  return getAllResources(parser);
  }
  
  /** 
   * @return Returns the Map of Paths to {@link Resource}  
   */
  public Map getPath2ResourceMap() {
	  DefaultMultistatusResponseParser parser =
		  new DefaultMultistatusResponseParser(getSession());
	  return getPath2ResourceMap(parser);
	 }

  public Resource[] getResources(Path prefixForHrefAsOID) {
    DefaultMultistatusResponseParser parser =
      new DefaultMultistatusResponseParser(prefixForHrefAsOID, getSession());
    return getResources(parser);
  }
  
  public Resource[] getResources(Path prefixForHrefAsOID, boolean fillEmptyHRefs) {
      DefaultMultistatusResponseParser parser =
        new DefaultMultistatusResponseParser(prefixForHrefAsOID, fillEmptyHRefs, getSession());
      return getResources(parser);
    }

  /**
   * @return MultistatusResponseResourceIterator  
   * @see MultistatusResponseResourceIterator  
   */
  public Iterator getResourceIterator(Path prefixForHrefAsOID) {
	  // Returns at once: the iterator starts a thread that parses responseBody, and its hasNext
	  // blocks until the next resource or the end marker arrives.
	  return new MultistatusResponseResourceIterator(prefixForHrefAsOID,getSession(), responseBody);
}
  
  private Resource[] getResources(DefaultMultistatusResponseParser parser) {
    parser.parse(responseBody);
    final Resource[] resources = parser.getResources();
    return resources;
  }

  /** Returns all {@link Resource} as {@link Resource}[] */
  private Resource[] getAllResources(DefaultMultistatusResponseParser parser) {
    parser.parse(responseBody);
    // The parser's resource collection is converted to a typed array of the same size.
    return (Resource[])parser.getAllResources().toArray(new Resource[parser.getAllResources().size()]);
  }
  
  private Map getPath2ResourceMap(DefaultMultistatusResponseParser parser) {
    parser.parse(responseBody);
    return parser.getPath2ResourceMap();
  }
  
  public void processResources(IResourceProcessor processor) {
    // Nothing is returned here; the processor given to the callback parser receives the parsing
    // output.
    new CallbackMultistatusResponseParser(getSession(), processor).parse(responseBody);
  }

}
