/*
 * Combines several sub-requests into one MACRO request sent as a multipart/related body, then
 * sends each part of the reply back to its sub-request and to a macro listener. The constructor
 * adds a root part that holds the macro options XML. Each beginTransaction call adds a marker part
 * and records in a BitSet, by transaction order, whether that transaction's command responses are
 * reported one at a time or as a group. addRequest adds one part per sub-request and remembers the
 * request by content ID. On a 200 reply an anonymous part parser walks the parts in order, routes
 * each one by its content ID, and moves its own transaction counter forward at every transaction
 * status part.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.HTTPException;
import com.sap.dtr.client.lib.protocol.Header;
import com.sap.dtr.client.lib.protocol.IRequest;
import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseEntity;
import com.sap.dtr.client.lib.protocol.IResponseParser;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.multipart.IMultiPartStatusListener;
import com.sap.dtr.client.lib.protocol.multipart.IPartParser;
import com.sap.dtr.client.lib.protocol.multipart.IResponsePart;
import com.sap.dtr.client.lib.protocol.multipart.MultiPartEntity;
import com.sap.dtr.client.lib.protocol.multipart.RequestPart;
import com.sap.dtr.client.lib.protocol.multipart.ResponsePartToResponseAdapter;
import com.sap.dtr.client.lib.protocol.requests.IMacroResponseListener;
import com.sap.dtr.client.lib.protocol.requests.IMacroStatus;
import com.sap.dtr.client.lib.protocol.requests.RequestBase;
import com.sap.dtr.client.lib.protocol.util.XMLReaderFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class MacroRequest extends RequestBase implements IResponseParser{

   /**
    * The constructor is private, so EXECUTE_ALL and STOP_ON_FAILURE are the only instances.
    * toString gives, for example, <XCM:execution><XCM:all/></XCM:execution>.
    */
   public static class ExecutionOption{
      private String option;
      private ExecutionOption(String option){
         this.option = option;
      }

      public String toString(){
         StringBuffer buf = new StringBuffer();
         buf.append('<').append("XCM:").append("execution").append('>');
         buf.append('<').append("XCM:").append(option).append("/>");
         buf.append("</").append("XCM:").append("execution").append('>');
         return buf.toString();
      }
   }

   /**
    * Writes the macro-options element for the root part. The constructor always registers the XCM
    * prefix.
    */
   private static class MacroOptions{
      private ExecutionOption executionOption;
      private boolean previewOption;
      private boolean includeExecutionTimesOption;
      private Map namespaces = new HashMap();

      public MacroOptions(ExecutionOption executionOption){
         this(executionOption, false, false);
      }

      public MacroOptions(ExecutionOption executionOption, boolean previewOption, boolean includeExecutionTimesOption){
         this.executionOption = executionOption;
         this.previewOption = previewOption;
         this.includeExecutionTimesOption = includeExecutionTimesOption;
         addNamespace("XCM:", XCM.NAMESPACE);
      }

      void addNamespace(String prefix, String namespaceURI){
         if(this.namespaces == null)
            this.namespaces = new HashMap();
         if(prefix.endsWith(":"))
            namespaces.put(prefix.substring(0, prefix.length() - 1), namespaceURI);
         else
            namespaces.put(prefix, namespaceURI);
      }

      /**
       * Example with preview only: the root element with its xmlns declarations, then
       * <XCM:execution><XCM:stop-on-failure/></XCM:execution><XCM:preview/>, then the closing tag.
       */
      StringEntity createEntity(){
         StringEntity body = new StringEntity("text/xml", "UTF-8");
         body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
         body.append('<').append("XCM:").append("macro-options");
         body.append(" xmlns=\"").append("DAV:").append('"');
         if(namespaces != null && namespaces.size() > 0){
            for(Iterator keys = namespaces.keySet().iterator(); keys.hasNext();){
               String key = (String)keys.next();
               body.append(" xmlns:").append(key).append("=\"").append(namespaces.get(key)).append('"');
            }

         }
         body.append('>');
         // A null execution option fails here with NullPointerException, so callers must pass one
         // of the two constants.
         body.append(executionOption.toString());
         if(previewOption)
            body.append("<").append("XCM:").append("preview").append("/>");
         if(includeExecutionTimesOption)
            body.append("<").append("XCM:").append("include-execution-times").append("/>");
         body.append("</").append("XCM:").append("macro-options").append('>');
         return body;
      }
   }

   public static ExecutionOption EXECUTE_ALL = new ExecutionOption("all");
   public static ExecutionOption STOP_ON_FAILURE = new ExecutionOption("stop-on-failure");
   /**
    * Holds the parts in the order they were added, and that order is the order they are sent in.
    */
   private MultiPartEntity multiPartEntity;
   private IMacroResponseListener macroResponseListener;
   /**
    * Sub-requests keyed by content ID. Each entry is removed when its response part arrives.
    */
   private Map requestIDtoRequest;
   private int transactionCounter;
   /**
    * Bit n is set when the nth transaction begun wants individual responses. transactionCounter is
    * the next bit index.
    */
   private BitSet isTransactionWithIndividualResponse;

   public MacroRequest(String path, ExecutionOption executionOption, IMacroResponseListener macroResponseListener)
   { this(path, executionOption, false, false, macroResponseListener); }

   public MacroRequest(String path, ExecutionOption executionOption, boolean previewOption, boolean includeExecutionTimesOption, IMacroResponseListener macroResponseListener)
   { this(path, executionOption, previewOption, includeExecutionTimesOption, macroResponseListener, null); }

   /**
    * The root part is added first, so it comes before every transaction and request part.
    */
   public MacroRequest(String path, ExecutionOption executionOption, boolean previewOption, boolean includeExecutionTimesOption, IMacroResponseListener macroResponseListener, IMultiPartStatusListener multiPartStatusListener){
      super("MACRO", path);
      multiPartEntity = new MultiPartEntity("multipart/related", "macro-part");
      requestIDtoRequest = new HashMap();
      isTransactionWithIndividualResponse = new BitSet();
      multiPartEntity.setMultiPartStatusListener(multiPartStatusListener);
      multiPartEntity.addRequestPart(new RequestPart("root", (new MacroOptions(executionOption, previewOption, includeExecutionTimesOption)).createEntity()));
      this.macroResponseListener = macroResponseListener;
      setDefaultParser(this);
   }

   public void beginTransactionWithIndividualResponse(String transactionID)
   { beginTransaction(transactionID, true); }

   public void beginTransactionWithGroupResponse(String transactionID)
   { beginTransaction(transactionID, false); }

   /**
    * The marker part carries only the ID and has no body.
    */
   private void beginTransaction(String transactionID, boolean isIndividualResponse){
      RequestPart part = new RequestPart(transactionID);
      multiPartEntity.addRequestPart(part);
      if(isIndividualResponse)
         isTransactionWithIndividualResponse.set(transactionCounter);
      else
         isTransactionWithIndividualResponse.clear(transactionCounter);
      transactionCounter++;
   }

   /**
    * The part gets a Request-Line header of method and path, such as "PUT /a", plus any
    * Command-Arguments header from the request. If the same ID is used again, the later request
    * replaces the earlier one in the map.
    */
   public String addRequest(String requestID, IRequest request){
      RequestPart part = null;
      IRequestEntity entity = request.getRequestEntity();
      if(entity != null)
         part = new RequestPart(requestID, entity);
      else
         part = new RequestPart(requestID);
      part.setHeader("Request-Line", (new StringBuffer()).append(request.getMethod()).append(" ").append(request.getPath()).toString());
      Header commandArgumentsHeader = request.getHeader("Command-Arguments");
      if(commandArgumentsHeader != null)
         part.setHeader(commandArgumentsHeader);
      multiPartEntity.addRequestPart(part);
      requestIDtoRequest.put(requestID, request);
      return requestID;
   }

   /**
    * Hands over the multipart entity that the constructor and the add methods filled.
    */
   public IRequestEntity prepareRequestEntity(){
      setRequestEntity(multiPartEntity);
      return multiPartEntity;
   }

   /**
    * For a non-200 reply it returns null, parses no parts and calls no listener. Otherwise each
    * part is handed to the anonymous parser, whose buffers and counter start fresh for every
    * reply.
    */
   public IResponseEntity parse(String path, IResponse multiPartResponse)
                                         throws HTTPException, IOException{
      if(multiPartResponse.getStatus() != 200)
         return null;
      else
         return new MultiPartEntity(multiPartResponse, new IPartParser() {

            // No part is treated as self-delimiting.
            public boolean isSelfDelimiting(IResponsePart part){
               return false;
            }

            public void parse(IResponsePart part)
                       throws HTTPException, IOException{
               String contentID = part.getContentID();
               // Removing the entry means each ID is answered once. IDs not registered by
               // addRequest, such as transaction and status parts, find no request, and their XML
               // content gets a MultiStatusEntity instead.
               IRequest request = (IRequest)requestIDtoRequest.remove(contentID);
               IResponse response = new ResponsePartToResponseAdapter(part, request, multiPartResponse);
               if(request != null)
                  request.afterPerform(request.getPath(), response);
               else
                  createEntity(response, path);
               String statusLine = part.getHeaderValue("Status-Line");
               // Parts whose ID starts with "c" are command responses inside the current
               // transaction. They go to the listener at once if that transaction's bit is set,
               // and are buffered otherwise.
               if(contentID.startsWith("c"))
                  if(isTransactionWithIndividualResponse.get(transactionCounter))
                     macroResponseListener.receivedResponse(response);
                  else
                     accumulatedTransactionResponses.add(response);
               else
               if(contentID.startsWith("t")){
                  // A "t" part reports a transaction, which succeeds when its Status-Line starts
                  // with 200. A group transaction gets the buffered responses as one array. A
                  // failure passes the status response and the part before it, and the buffered
                  // responses are then cleared without being delivered.
                  if(statusLine.startsWith(String.valueOf(200)))
                     if(isTransactionWithIndividualResponse.get(transactionCounter))
                        macroResponseListener.transactionSuccedded();
                     else
                        macroResponseListener.transactionSuccedded((IResponse[])accumulatedTransactionResponses.toArray(new IResponse[accumulatedTransactionResponses.size()]));
                  else
                     macroResponseListener.transactionFailed(response, previousResponse);
                  // Moves on to the next transaction's bit. This assumes status parts come back in
                  // the order the transactions were begun.
                  transactionCounter++;
                  accumulatedTransactionResponses.clear();
               } else
               if(contentID.equals("macro-status")){
                  // The closing status part is parsed into a MacroStatus for macroFinished.
                  IMacroStatus macroStatus = parseMacroStatus(response);
                  macroResponseListener.macroFinished(macroStatus);
               }
               // Kept so that transactionFailed can receive the part that came just before the
               // failing status.
               previousResponse = response;
            }

            // Only responses with a content type and XML content get a MultiStatusEntity; others
            // are left without an entity.
            private void createEntity(IResponse response, String path){
               String contentType = response.getContentType();
               if(contentType != null && response.isContentXML()){
                  MultiStatusEntity multiStatusEntity = new MultiStatusEntity(path, response);
                  response.setEntity(multiStatusEntity);
               }
            }

            // An XML parsing error is wrapped in an HTTPException, while an IOException passes
            // through unchanged.
            private IMacroStatus parseMacroStatus(IResponse response)
                                throws IOException, HTTPException{
               MacroStatus macroStatus = new MacroStatus();
               MacroStatusContentHandler contentHandler = new MacroStatusContentHandler(macroStatus);
               XMLReader reader = XMLReaderFactory.createXMLReader();
               reader.setContentHandler(contentHandler);
               InputSource in = new InputSource(response.getStream());
               try{
                  reader.parse(in);
                  return macroStatus;
               }catch(SAXException e){
                  throw new HTTPException("Parsing of the response body failed", e);
               }
            }

            private List accumulatedTransactionResponses;
            private IResponse previousResponse;
            // Separate from the outer transactionCounter, which counted transactions as they were
            // begun. This one counts the transaction status parts seen in the reply.
            private int transactionCounter;


            {
               accumulatedTransactionResponses = new ArrayList();
               transactionCounter = 0;
            }
         });
   }





}
