/*
 * Parses a multistatus response body on its own thread and hands each finished Resource to a
 * BlockingQueue read by MultistatusResponseResourceIterator. startResource creates a Resource in
 * pathToResource, resourceProperties caches each property on the Resource for that path, and
 * endResource puts it on the queue; endResponse then puts an EndOfStreamResource, which tells the
 * reader that no more resources follow. run simply parses the stored body, so all of this happens
 * on the thread that runs it.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.EndOfStreamResource;
import com.sap.dtr.console.ExpandedProperty;
import com.sap.dtr.console.Property;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.util.BlockingQueue;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Creates a queue of Resources and fills it on a reponse call from
 * the given inputStream. 
 */
public class Parser2QueueRunnable
       extends BaseMultistatusResponseParser 
       implements Runnable{
    
  /**
   * Resources under construction, keyed by their path, so property callbacks and expanded hrefs
   * can find them.
   */
  private Map pathToResource = new HashMap();
  
  /**
   * The internal used response 
   */
  private InputStream responceBody;
  
  
  /**
   * The Queue used for filling if a request was made
   * 
   *@see  MultistatusResponseResourceIterator
   */
  private BlockingQueue queue;
  
  public static final Object ENDOFSTREAM = new Integer(-1);
  
  
  public Parser2QueueRunnable(Path prefixForHrefAsOID, Session session, BlockingQueue queue, InputStream responseBody) {

    super(prefixForHrefAsOID, session);
    this.responceBody = responseBody;
    this.queue = queue; 
  }

  
  protected void startResponse() {
  }

  protected void startResource(final Path resourcePath) {

    pathToResource.put(resourcePath, new Resource(resourcePath, session));
  }

  protected void resourceProperties(
    Path resourcePath,
    ResponseStatus status,
    Map properties,
    Set expandedPropertyNames) {

    for(Iterator it = properties.entrySet().iterator(); it.hasNext();) {
        Map.Entry e = (Map.Entry)it.next();
        PropertyName name = (PropertyName)e.getKey();
        Object value = e.getValue();
        Resource resource = (Resource)pathToResource.get(resourcePath);
        Property property = null;
        // For an expanded property the value is an Href array; each href is mapped to the Resource
        // stored for its path, giving null for a path with no entry.
        if (expandedPropertyNames.contains(name)) {
            Href[] hrefs = (Href[])value;
            Resource[] resources = new Resource[hrefs.length];
            for (int i=0; i < hrefs.length;i++) {
                resources[i] = (Resource)pathToResource.get(hrefs[i].getPath());
            }
            property = new ExpandedProperty(name, resources, status);
        }
            else {
                property = new Property(name, value, status);
            }
            resource.cacheProperty(property);
        } 
    }
    

    protected void endResource(Path resourcePath) {
        try {
            final Resource res;
            res=(Resource)pathToResource.get(resourcePath); 
            // put waits on the queue; an interrupt here only prints the stack trace and the
            // resource is not delivered.
            queue.put(res);
            pathToResource.remove(res);
            
         }
         catch (InterruptedException e) {e.printStackTrace();}
        
        
    }

    protected void endResponse() {
        try {
           queue.put(EndOfStreamResource.getInstance(session));
        }
        catch (InterruptedException e) {e.printStackTrace();}
    }
    
    public void run() {
      this.parse(responceBody);
    }
 }
