/*
 * Builds a REPORT request whose XML body asks the server to list collection members, and passes a
 * successful reply to a resource listener. Callers first register items (a path with an optional
 * last-synced timestamp, version ID or sequence number, a sync-to bound and patterns), properties,
 * namespaces and return flags. prepareRequestEntity then turns that stored state into an
 * XCM:list-collection document. On a 200 reply, parse notifies the listener and hands the content
 * stream to a ResContentParser together with the selected property list.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.HTTPException;
import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseEntity;
import com.sap.dtr.client.lib.protocol.IResponseParser;
import com.sap.dtr.client.lib.protocol.IResponseStream;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.ResponseEntityBase;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.IResourceListener;
import com.sap.dtr.client.lib.protocol.requests.RequestBase;
import com.sap.dtr.client.lib.protocol.requests.dav.Depth;
import com.sap.dtr.client.lib.protocol.util.Encoder;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own response parser. The state gathered by the add and set methods is read only when
 * prepareRequestEntity builds the body, so those calls belong before the body is built.
 */
public class ListCollectionReport extends RequestBase 
                                  implements IResponseParser {
   
   /**
    * One entry of the XCM:for list. A timestamp or sequence number is written only when it is
    * greater than zero, so the default -1 and 0 both mean "not set"; a null version ID or pattern
    * is not written either.
    */
   public static class Item {
      String path;
      int lastSyncedSequenceNumber = -1;
      int syncToSequenceNumber = -1;
      long lastSyncedTimestamp = -1;
      long syncToTimestamp = -1;
      String versionID;
      String pathPattern;
      String namePattern;
      
      public Item(String path) {
         // Every constructor rejects a null path with IllegalArgumentException.
         if (path == null) {
            throw new IllegalArgumentException("Path must not be null");
         }
         this.path = path;         
      }

      /**
       * Java picks this overload for long arguments and the sequence-number overloads for int
       * arguments, so Item("/a", 5L) sends a timestamp of 5 while Item("/a", 5) sends a sequence
       * number of 5.
       */
      public Item(String path, long lastSyncedTimestamp) {
         if (path == null) {
            throw new IllegalArgumentException("Path must not be null");
         }
         this.path = path;
         this.lastSyncedTimestamp = lastSyncedTimestamp;
      }

      /**
       * syncTo is an upper-bound timestamp, written as XCM:sync-to-timestamp when it is positive.
       */
      public Item(String path, long lastSyncedTimestamp, long syncTo) {
         if (path == null) {
            throw new IllegalArgumentException("Path must not be null");
         }
         this.path = path;
         this.lastSyncedTimestamp = lastSyncedTimestamp;
         this.syncToTimestamp = syncTo;
      }
      
      public Item(String path, int lastSyncedSequenceNumber) {
         if (path == null) {
            throw new IllegalArgumentException("Path must not be null");
         }
         this.path = path;
         this.lastSyncedSequenceNumber = lastSyncedSequenceNumber;
      }
      
      /**
       * syncTo is an upper-bound sequence number, written as XCM:sync-to-isn only when it is
       * positive and no positive sync-to timestamp is set.
       */
      public Item(String path, int lastSyncedSequenceNumber, int syncTo) {
         if (path == null) {
            throw new IllegalArgumentException("Path must not be null");
         }
         this.path = path;
         this.lastSyncedSequenceNumber = lastSyncedSequenceNumber;
         this.syncToSequenceNumber = syncTo;
      }
      
      /**
       * This is the only constructor that also rejects a null second argument.
       */
      public Item(String path, String versionID) {
         if (path == null) {
            throw new IllegalArgumentException("Path must not be null");
         }
         if (versionID == null) {
            throw new IllegalArgumentException("Version ID must not be null");
         }
         this.path = path;
         this.versionID = versionID;
      }
      
      /**
       * Patterns are XML-escaped when written, and null or empty patterns are left out. A second
       * call replaces both values.
       */
      public void addPattern(String pathPattern, String namePattern) {
          this.pathPattern = pathPattern;
          this.namePattern = namePattern;
      }
   }
   
   /**
    * Used for the XML declaration, the StringEntity charset and the content parser.
    */
   private static final String ENCODING = "UTF-8";
   /**
    * Starts at 1, but no Depth header is sent until setDepth is called.
    */
   private Depth depth = Depth.DEPTH_1;
   
   private IResourceListener listener;
   
   /**
    * Created lazily and passed to the content parser as well, which gets null if no property was
    * ever added.
    */
   private List properties;
   /**
    * Maps a prefix (without its trailing colon) to a namespace URI. The first addNamespace call
    * creates the map and also registers the XCM prefix.
    */
   private Map namespaces;
   /**
    * Stays null when no item is added; the body then names only the request's own path.
    */
   private List items;
   
   private boolean propertiesOnly = false;
   /**
    * Defaults to true, so hide-deleted is sent unless showDeletedResources is called.
    */
   private boolean hideDeleted = true;
   private boolean hideFolders = false;
   private boolean ensureFinished = false;
   
   private IResContentParser _parser = new ResContentParser(ENCODING);
   
   static Class listCollectionReportClass;
   /**
    * The class is looked up by name once through classForName and cached in
    * listCollectionReportClass.
    */
   private static Location TRACE = 
         Location.getLocation((listCollectionReportClass == null ? 
                              (listCollectionReportClass = classForName("com.sap.dtr.client.lib.protocol.requests.xcm.ListCollectionReport")) : 
                               listCollectionReportClass));
   
   /**
    * The method is REPORT, and this object is registered as the request's default response parser.
    */
   public ListCollectionReport(String path, IResourceListener listener) {
      super("REPORT", path);
      this.listener = listener;
      setDefaultParser(this);
      enableResponseEntityLog(false);
   }
   
   /**
    * Items are serialised in the order they were added. Duplicates are not detected.
    */
   public void addResource(Item item) {
      if (items == null) {
         items = new ArrayList();
      }
      items.add(item);
   } 
   
   public void addResources(Item[] items) {
      for (int i = 0; i < items.length; i++) {
         addResource(items[i]);
      }
   }    
      
   public void addResource(String path) {
      addResource(new Item(path));
   }
   
   public void addResource(String path, long lastSyncedTimestamp) {
      addResource(new Item(path, lastSyncedTimestamp));
   }

   /**
    * A null Date maps to -1, which the body omits, so the item is sent with its path alone.
    */
   public void addResource(String path, Date lastSyncedTimestamp) {
      addResource(new Item(path, lastSyncedTimestamp != null ? lastSyncedTimestamp.getTime() : -1));
   }
   
   public void addResource(String path, String versionID) {
      addResource(new Item(path, versionID));
   }
   
   public void addResource(String path, int lastSyncedSequenceNumber) {
      addResource(new Item(path, lastSyncedSequenceNumber));
   }

   /**
    * The text before the first colon picks the namespace from the map filled by addNamespace.
    * Names with no prefix or with a leading colon (n == 0) use DAV:. If no namespace was ever
    * added, the prefix is ignored and DAV: is used; a prefix missing from an existing map gives
    * null. Example: with "x" mapped to "urn:x", "x:owner" is stored with "urn:x".
    */
   public void addProperty(String propertyName) {
      if (properties == null) {
         properties = new ArrayList();
      }
      String ns = "DAV:";
      int n = propertyName.indexOf(':');
      if (n > 0) {
         if (namespaces != null) {
            ns = (String) namespaces.get(propertyName.substring(0, n));
         }
      }
      
      properties.add(new Property(propertyName, ns));
   }

   /**
    * Registering the prefix here makes prepareRequestEntity declare it on the root element.
    */
   public void addProperty(String propertyName, String namespaceURI) {
      int n = propertyName.indexOf(':');
      if (n > 0) {
         addNamespace(propertyName.substring(0, n), namespaceURI);
      }
      
      if (properties == null) {
         properties = new ArrayList();
      }
      properties.add(new Property(propertyName, namespaceURI));
   }
   
   public void addProperties(String[] propertyNames) {
      if (properties == null) {
         properties = new ArrayList();
      }
      for (int i = 0; i < propertyNames.length; i++) {
         addProperty(propertyNames[i]);
      }
   }
   
   /**
    * On the first call the map is created and XCM is registered by a recursive call, which then
    * finds the map non-null. A trailing colon is stripped, so "XCM:" and "XCM" are the same key,
    * and a repeated prefix overwrites the earlier URI.
    */
   public void addNamespace(String prefix, String namespaceURI) {
      if (namespaces == null) {
         namespaces = new HashMap();
         addNamespace("XCM:", XCM.NAMESPACE);
      }
      if (prefix.endsWith(":")) {
         namespaces.put(prefix.substring(0, prefix.length() - 1), namespaceURI);
      } else {
         namespaces.put(prefix, namespaceURI);
      }
   }
      
   /**
    * Only DEPTH_0, DEPTH_1 and DEPTH_INFINITY are recognised. Any other value leaves both the
    * header and the field unchanged.
    */
   public void setDepth(Depth depth) {
      if (depth.equals(Depth.DEPTH_0)) {
         setHeader("Depth", "0");
         this.depth = Depth.DEPTH_0;
      } else if (depth.equals(Depth.DEPTH_1)) {
         setHeader("Depth", "1");
         this.depth = Depth.DEPTH_1;
      } else if (depth.equals(Depth.DEPTH_INFINITY)) {
         setHeader("Depth", "infinity");
         this.depth = Depth.DEPTH_INFINITY;
      }
   }
   
   public void showPropertiesOnly() {
      propertiesOnly = true;
   }
   
   public void showDeletedResources() {
      hideDeleted = false;
   }
   
   public void hideFolders() {
      hideFolders = true;
   }
   
   /**
    * Adds XCM:end-marker to the XCM:return block.
    */
   public void ensureFinished() {
      ensureFinished = true;
   }
   
   /**
    * Only status 200 produces an entity and reaches the listener; other statuses return null
    * without notifying or parsing. The listener sees the response before any resource is streamed
    * to it.
    */
   public IResponseEntity parse(String path, IResponse response) 
                      throws HTTPException, IOException {      
      
      IResponseEntity entity = null;
      if (response.getStatus() == 200) {
         entity = new ResponseEntityBase(response);
         listener.notifyResponse(response);
         
         IResponseStream in = response.getContent();
         // A 200 reply without content still notifies the listener but parses nothing.
         if (in != null) {         
            parse(in);
         }
      }
      return entity;
   }
   

   /**
    * Sends the stream, the listener and the selected properties to the content parser.
    */
   protected void parse(IResponseStream s) throws HTTPException, IOException {
      _parser.parse(s, listener, properties);
   }
   
   /**
    * For Item("/a", 5L) with default flags, the body is the root element with its xmlns
    * declarations, then
    * <XCM:return><XCM:hide-deleted/></XCM:return><XCM:for><XCM:item><href>/a</href><XCM:timestamp>5</XCM:timestamp></XCM:item></XCM:for>,
    * then the closing tag.
    */
   protected IRequestEntity prepareRequestEntity() {
      StringEntity body = null;
            
      body = new StringEntity("text/xml", ENCODING);
      body.append("<?xml version=\"1.0\" encoding=\"")
          .append(ENCODING).append("\"?>");
      body.append("<").append("XCM:").append("list-collection");
      // The default namespace is DAV:, so the unprefixed href, prop and property elements are DAV:
      // elements.
      body.append(" xmlns=\"").append("DAV:").append("\"");
      // Makes sure the XCM prefix used by every element is declared even when no namespace was
      // added.
      if (namespaces == null) {
         addNamespace("XCM:", XCM.NAMESPACE);
      }
      
      if (namespaces != null && namespaces.size() > 0) {
         Iterator keys = namespaces.keySet().iterator();
         while (keys.hasNext()) {
            String key = (String) keys.next();
            body.append(" xmlns:")
                .append(key)
                .append("=\"")
                .append(namespaces.get(key))
                .append("\"");
         }
      }
      body.append(">");
      
      if (properties != null && properties.size() > 0) {
         // Only property names are written; their prefixes resolve through the xmlns declarations
         // above.
         body.append("<").append("XCM:").append("select").append("><prop>");
         for (int i = 0; i < properties.size(); i++) {
            body.append("<")
                .append(((Property) properties.get(i)).name)
                .append("/>");
         }
         body.append("</prop></").append("XCM:").append("select").append(">");
      }
      
      // Because hideDeleted starts true, this block is left out only after showDeletedResources
      // with no other flag set.
      if (propertiesOnly || hideDeleted || hideFolders || ensureFinished) {
         body.append("<").append("XCM:").append("return").append(">");  
         if (propertiesOnly) {
            body.append("<").append("XCM:").append("prop-only").append("/>");
         }
         
         if (hideDeleted) {
            body.append("<").append("XCM:").append("hide-deleted").append("/>");
         }
         
         if (hideFolders) {
            body.append("<").append("XCM:").append("hide-folders").append("/>");
         }
         
         if (ensureFinished) {
            body.append("<").append("XCM:").append("end-marker").append("/>");
         }
         
         body.append("</").append("XCM:").append("return").append(">");
      } 

      body.append("<").append("XCM:").append("for").append(">");
      if (items != null) {
         Iterator iter = items.iterator();
         while (iter.hasNext()) {
            Item item = (Item) iter.next();
            
            body.append("<").append("XCM:").append("item").append(">");
            // The path is inserted as given, while patterns go through Encoder.encodeXml.
            body.append("<").append("href").append(">")
                .append(item.path)
                .append("</").append("href").append(">");
            
            // Exactly one baseline is sent, chosen in this order: timestamp first, then version
            // ID, then sequence number.
            if (item.lastSyncedTimestamp > 0) {
               body.append("<").append("XCM:").append("timestamp").append(">");
               body.append(Long.toString(item.lastSyncedTimestamp));
               body.append("</").append("XCM:").append("timestamp").append(">");
            } else if (item.versionID != null) {
               body.append("<").append("XCM:").append("version-id").append(">");
               body.append(item.versionID);
               body.append("</").append("XCM:").append("version-id").append(">");
            } else if (item.lastSyncedSequenceNumber > 0) {   
               body.append("<").append("XCM:").append("isn").append(">");
               body.append(Integer.toString(item.lastSyncedSequenceNumber));
               body.append("</").append("XCM:").append("isn").append(">");
            }
            
            // The upper bound likewise prefers a timestamp over a sequence number.
            if (item.syncToTimestamp > 0) {
               body.append("<").append("XCM:").append("sync-to-timestamp").append(">");
               body.append(Long.toString(item.syncToTimestamp));
               body.append("</").append("XCM:").append("sync-to-timestamp").append(">");
            } else if (item.syncToSequenceNumber > 0) {   
               body.append("<").append("XCM:").append("sync-to-isn").append(">");
               body.append(Integer.toString(item.syncToSequenceNumber));
               body.append("</").append("XCM:").append("sync-to-isn").append(">");
            }
            
            if (item.pathPattern != null && item.pathPattern.length() > 0) {
               body.append("<").append("XCM:").append("path-pattern").append(">");
               body.append(Encoder.encodeXml(item.pathPattern));
               body.append("</").append("XCM:").append("path-pattern").append(">");
            }
            
            if (item.namePattern != null&& item.namePattern.length() > 0) {
               body.append("<").append("XCM:").append("name-pattern").append(">");
               body.append(Encoder.encodeXml(item.namePattern));
               body.append("</").append("XCM:").append("name-pattern").append(">");
            }
            
            body.append("</").append("XCM:").append("item").append(">");
         }
      } else {
         // With no items, the request path goes directly inside XCM:for as a bare href, without an
         // XCM:item wrapper.
         body.append("<").append("href").append(">")
             .append(getPath())
             .append("</").append("href").append(">");
      }
      
      body.append("</").append("XCM:").append("for").append(">");      
      body.append("</").append("XCM:").append("list-collection").append(">");
      
      // Stores the body on the request as well as returning it.
      setRequestEntity(body);
      
      return body;
   }
   /**
    * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
    * method can be called from a static field initializer.
    */
   static Class classForName(String class1) {
      try {
         return Class.forName(class1);
      }catch(ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }
}
