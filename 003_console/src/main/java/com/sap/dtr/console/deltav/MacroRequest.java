/*
 * Packs several HTTP requests into one multipart MACRO request on the repository root, grouped
 * into transactions, and routes each part of the multipart reply back to the processor registered
 * for it. The body starts with a root part holding the macro options; startTransaction must be
 * called before add, and every part gets a content-id (t_n for transactions, c_n for commands)
 * that keys both the requests and responseProcessors maps. execute first asks the server through
 * OPTIONS whether macros are supported, and if not it replays the same entries one by one in
 * executeAsSingleRequests, emulating the transaction and macro-status responses. In that fallback,
 * variables from createVariable let a checkout's Location be substituted into later request paths.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.IResponseProcessor;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.basis.xml.XmlBuilder;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MacroRequest extends HttpRequest {
  /**
   * Separates the parts of the outgoing body and is also handed to the response parser, so both
   * directions use the same value.
   */
  private final String boundary;
  private final String CONTENT_TYPE = "multipart/related"; //$NON-NLS-1$
  private final String STATUS_LINE = "status-line"; //$NON-NLS-1$
  private final String MACRO_STATUS = "macro-status"; //$NON-NLS-1$

  private static final String COMMAND_ARGUMENTS = "Command-Arguments"; //$NON-NLS-1$
  
  private final MultiPartBody body;
  private final MacroOptions options;
  
  /**
   * Both counters are post-incremented, so ids run t_0, t_1, ... and c_0, c_1, ...; command ids
   * continue across transactions rather than restarting.
   */
  private long currentTransactionID = 0;
  private long currentCommandID = 0;
  
  /**
   * Set by the first startTransaction and never reset; add throws while it is false.
   */
  private boolean transactionStarted = false;

  /**
   * Insertion order is relied on: executeAsSingleRequests walks the values in order, treating each
   * transaction entry as the start of the commands that follow it.
   */
  private Map/*<String, HttpRequest>*/ requests = new LinkedHashMap();
  private Map/*<String, IResponseProcessor>*/ responseProcessors = new HashMap();
  
  /**
   * Its definition string is working-resource=Location; in the fallback path its placeholder is
   * mapped to the Location header of a CHECKOUT response.
   */
  public static final RequestVariableType WORKING_RESOURCE = new RequestVariableType("working-resource", "Location", new Class[] { CheckoutRequest.class }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  
  /**
   * A field rather than a local because the anonymous OPTIONS processor has to assign it.
   */
  private boolean macroSupported;

  /**
   * First part of the body, with content-id root, carrying the macro options as XML.
   */
  private class RootPart implements IMultiPartPart {
    private final String contentID = "root"; //$NON-NLS-1$
    private final HttpHeaders headers = new HttpHeaders();
    private final HttpBody body;

    public RootPart(MacroOptions macroOptions) {
      // The body is built first because its length feeds the Content-Length header below.
      body = createBody(macroOptions);
      headers.add(new HttpHeader("content-id", contentID)); //$NON-NLS-1$
      headers.add(new HttpHeader("Content-Type", "text/xml; charset=\"utf-8\"")); //$NON-NLS-1$ //$NON-NLS-2$
      headers.add(new HttpHeader("Content-Length", new Long(body.getLength()).toString())); //$NON-NLS-1$
    }

    /**
     * Writes the execution mode as text and adds preview and include-execution-times as empty
     * elements only when those options are on.
     */
    private HttpBody createBody(MacroOptions macroOptions) {
      IXmlBuilder b = XmlBuilder.create();
      b.startXml();
      b.open_XCM_macro_options();
        b.open_XCM_execution().text(macroOptions.getExecution().toString()).close_XCM_execution();
        if (macroOptions.isPreview())
          b.empty_XCM_preview();
        if (macroOptions.executionTimesIncluded())
          b.empty_XCM_include_execution_times();
      b.close_XCM_macro_options();
      return b.createRequestBody();
    }

    public String getContentID() {
      return contentID;
    }

    public HttpHeaders getHeaders() {
      return headers;
    }

    public HttpBody getBody() {
      return body;
    }
  }
  
  public MacroRequest(Session session, MacroOptions macroOptions) {
    this(session, macroOptions, "macro-part"); //$NON-NLS-1$
  }

  public MacroRequest(Session session, MacroOptions macroOptions, String boundary) {
    super(session, "MACRO", Path.ROOT); //$NON-NLS-1$
    this.boundary = boundary;
    body = new MultiPartBody(CONTENT_TYPE, boundary);
    options = macroOptions;
    // Added in the constructor so the root part precedes every transaction and command part.
    body.add(new RootPart(macroOptions));
  }
  
  /**
   * Opens a new transaction: adds a header-only part with a null body and registers a synthetic
   * request that this transaction's responses are attached to and that marks the transaction
   * boundary in the fallback loop.
   */
  public void startTransaction(final IResponseProcessor transactionResponseProcessor) {
    transactionStarted = true;
    final String transactionID = "t_" + currentTransactionID++; //$NON-NLS-1$
    body.add(new IMultiPartPart() {
      public String getContentID() {
        return transactionID;
      }
      
      public HttpHeaders getHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.add(new HttpHeader("content-id", transactionID)); //$NON-NLS-1$
        return headers;
      }

      public HttpBody getBody() {
        return null;
      }
    });
    // getHeaders builds a fresh header set holding only the content-id on every call, so headers
    // added to it elsewhere are not kept.
    requests.put(transactionID, new HttpRequest(getSession(), "transaction", new Path("/" + transactionID)) { //$NON-NLS-1$ //$NON-NLS-2$
      public String toString() {
        return "transaction " + transactionID; //$NON-NLS-1$
      }

      public HttpHeaders getHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.add(new HttpHeader("content-id", transactionID)); //$NON-NLS-1$
        return headers;
      }
    });
    responseProcessors.put(transactionID, transactionResponseProcessor);
  }

  /**
   * Strips connection-level headers because the request travels inside the macro body;
   * executeAsSingleRequests adds the macro's own values back before sending it separately.
   */
  public void add(HttpRequest request, IResponseProcessor responseProcessor) {
    request.getHeaders().remove("Fusion-Aware"); //$NON-NLS-1$
    request.getHeaders().remove("Connection"); //$NON-NLS-1$
    request.getHeaders().remove("Host"); //$NON-NLS-1$
    request.getHeaders().remove("Authorization"); //$NON-NLS-1$
    
    // Commands need an open transaction and belong to the most recently started one.
    if (!transactionStarted) {
      throw new CommandLineException(MessageFormat.format(Messages
        .getString("MacroRequest.NoTransactionStartedRequestCannotBeAdded_Exception"), //$NON-NLS-1$
        request.toString()));
    }
    final String commandID = "c_" + currentCommandID++; //$NON-NLS-1$
    body.add(new RequestPart(commandID, request));
    requests.put(commandID, request);
    responseProcessors.put(commandID, responseProcessor);
  }
  
  /**
   * The request must already be in the macro, checked with containsValue. Its Command-Arguments
   * header gets the variable's definition, appended after any existing value with "; ", e.g. a=b
   * becomes a=b; working-resource=Location.
   */
  public IMacroRequestVariable createVariable(RequestVariableType type, HttpRequest request) {
    if (!requests.containsValue(request)) {
      throw new CommandLineException(
          Messages.getString("MacroRequest.MacroRequestVariableCannotBeCreatedForARequestThatIsNotPartOfMacro_Exception")); //$NON-NLS-1$
    }
    String commandArguments = type.getDefinition();
    if (request.getHeaders().contains(COMMAND_ARGUMENTS)) {
      commandArguments = request.getHeaders().get(COMMAND_ARGUMENTS).value() 
        + "; " + commandArguments; //$NON-NLS-1$
    }
    request.getHeaders().add(new HttpHeader(COMMAND_ARGUMENTS, commandArguments));
    // The returned variable's placeholder is built from the request's content-id header, e.g.
    // $c_0:working-resource$.
    return new RequestVariable(type, request);
  }
  
  /**
   * Registers a request under the macro-status id without adding a body part. The reply part with
   * that id reaches this processor; in the fallback loop, the entry's place in insertion order
   * decides when a macro-status is produced, and its presence suppresses the final transaction OK.
   */
  public void addMacroStatusResponseProcessor(IResponseProcessor macroStatusResponseProcessor) {
    requests.put(MACRO_STATUS, new HttpRequest(getSession(), MACRO_STATUS, new Path("/macro-status")) { //$NON-NLS-1$
      public String toString() {
        return MACRO_STATUS;
      }

      public HttpHeaders getHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.add(new HttpHeader("content-id", MACRO_STATUS)); //$NON-NLS-1$
        return headers;
      }
    });
    responseProcessors.put(MACRO_STATUS, macroStatusResponseProcessor);
  }

  protected HttpBody getBody() {
    return body;
  }
  
  /**
   * Costs an extra OPTIONS round trip on every call before the macro or the single requests are
   * sent.
   */
  public void execute() throws ResponseParsingException, IOException {
    if (checkIfServerSupportsMacro()) {
      execute(new FailOnAllResponsesAdapter() {
        public void process_200_Ok(OkResponse response) {
          MultiPartResponseParser multipartResponseParser = new MultiPartResponseParser(response, boundary);
          Iterator it = multipartResponseParser;
          while (it.hasNext()) {
            IMultiPartPart responsePart = (IMultiPartPart)it.next();
            // The part's content-id selects both the processor and the request; an id not in the
            // maps yields null for each.
            String contentID = responsePart.getHeaders().get("content-id").value(); //$NON-NLS-1$
            IResponseProcessor processor = (IResponseProcessor) responseProcessors.get(contentID);
            String statusLine = responsePart.getHeaders().get(STATUS_LINE).value();
            // For a status line such as 424 Failed Dependency, the first three characters give the
            // code and the text after the space at index 3 gives the name.
            String statusCode = statusLine.substring(0, 3);
            String statusName = statusLine.substring(4);
            HttpResponse partResponse = ResponseFactory.createResponse(
                statusCode, statusName, responsePart.getHeaders(),
                responsePart.getBody().getContent(), (HttpRequest)requests.get(contentID));
            try {
              if (processor != null)
                partResponse.process(processor);
            } finally {
              // Runs even when the processor throws or none is registered, so each part's body
              // stream is consumed; an IOException here is rethrown naming the content-id.
              try {
                partResponse.consumeResponseBodyStream();
              } catch (IOException ioe) {
                throw new CommandLineException(MessageFormat.format(Messages.getString(
                    "MacroRequest.ConsumingResponseBodyStreamOfPartFailed_Exception"), //$NON-NLS-1$
                    contentID), ioe);
              }
            }
          }
        }
      });
    } else {
      executeAsSingleRequests();
    }
  }
  
  // Proxy around a request's response processor that records the status code of the
  // invoked process_*_* method and captures working-resource variables of checkouts.
  private static class WrappingResponseProcessor implements InvocationHandler, IWrappingResponseProcessor  {
    private final HttpRequest request;
    private final IResponseProcessor responseProcessor;
    private final Map variables;
    /**
     * Stays -1 until a process_ method is seen, which successful treats as failure.
     */
    private int statusCode = -1;
    private String statusDescription;
    
    private WrappingResponseProcessor(HttpRequest request,
        IResponseProcessor responseProcessor, Map variables) {
      this.request = request;
      this.responseProcessor = responseProcessor;
      this.variables = variables;
    }
    
    /**
     * The proxy implements both interfaces so callers can cast the returned processor to
     * IWrappingResponseProcessor and read the outcome.
     */
    public static IResponseProcessor create(HttpRequest request, IResponseProcessor responseProcessor, Map variables) throws IOException {
      return (IResponseProcessor) Proxy.newProxyInstance(
        WrappingResponseProcessor.class.getClassLoader(), 
        new Class[] { IResponseProcessor.class, IWrappingResponseProcessor.class }, 
        new WrappingResponseProcessor(request, responseProcessor, variables));
    }
    
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      try {
        String methodName = method.getName();
        // These three calls are answered by the handler itself, not forwarded.
        if (methodName.equals("getStatusCode")
          || methodName.equals("getStatusDescription") 
          || methodName.equals("successful")) {
          return method.invoke(this, args);
        }
        // Reads the status from the method name: in process_405_MethodNotAllowed the underscores
        // sit at 7 and 11, giving code 405 and description MethodNotAllowed.
        int pos1 = methodName.indexOf('_');
        int pos2 = methodName.lastIndexOf('_');
        if (pos1 > 0 && pos2 > 0 && methodName.length() > pos2) {
          statusCode = Integer.parseInt(methodName.substring(pos1 + 1, pos2));
          statusDescription = methodName.substring(pos2 + 1);
        }
        // Applies only to a CHECKOUT whose Command-Arguments contain working-resource=Location:
        // the response's location header is stored in the shared map under the same placeholder
        // that createVariable hands out.
        if (methodName.startsWith("process_") && args != null && args.length > 0 //$NON-NLS-1$
            && args[0] instanceof HttpResponse
            && request.getHeaders().contains(COMMAND_ARGUMENTS)
            && request.getMethod()
                                                                                      .equalsIgnoreCase("CHECKOUT") //$NON-NLS-1$
            && request.getHeaders().get(COMMAND_ARGUMENTS).value().indexOf(MacroRequest.WORKING_RESOURCE.getDefinition()) != -1) {
          String workingResource = ((HttpResponse) args[0]).getHeaders().get(
            "location").value(); //$NON-NLS-1$
          variables.put(new RequestVariable(MacroRequest.WORKING_RESOURCE, request).getPlaceholder(), workingResource); 
        }
        // Forwarded after recording; the target's exception is unwrapped so the caller sees the
        // original throwable.
        return method.invoke(responseProcessor, args);
      } catch (InvocationTargetException e) {
        throw e.getTargetException();
      }
    }

    public int getStatusCode() {
      return statusCode;
    }
    
    public String getStatusDescription() {
      return statusDescription;
    }
    
    /**
     * Any 2xx status counts as success.
     */
    public boolean successful() {
      return statusCode >= 200 && statusCode < 300;
    }
  }

  /**
   * Replays the macro as separate requests, and refuses when preview is set because preview cannot
   * be emulated. Entries are walked in insertion order and the first is taken as the current
   * transaction, so at least one transaction must have been started.
   */
  public void executeAsSingleRequests() throws IOException {
    if (options.isPreview()) {
      throw new CommandLineException(Messages
          .getString("MacroRequest.NotPossibleToExecuteMacroInSingleRequestsIfPreviewOptionSet")); //$NON-NLS-1$
    } else {
      String macroError = null;
      Iterator it = requests.values().iterator();
      HttpRequest transaction = (HttpRequest) it.next();
      Map variables = new HashMap();
      // True while the rest of the current transaction is being skipped after a failed command.
      boolean continueWithNextTransaction = false;
      while (it.hasNext()) {
        HttpRequest request = (HttpRequest) it.next();
        String contentID = request.getHeaders().get("content-id").value(); //$NON-NLS-1$
        // Command ids start with c; any other entry is a transaction or the macro-status entry.
        if (contentID.startsWith("c")) { //$NON-NLS-1$
          if (!continueWithNextTransaction) {
            // Placeholders captured earlier in this transaction are substituted into the path
            // before sending.
            replaceCommandVariablePlaceholdersInRequestURI(request, variables);
            HttpHeaders requestHeaders = request.getHeaders();
            HttpHeaders myHeaders = getHeaders();
            requestHeaders.add(new HttpHeader("Fusion-Aware", null)); //$NON-NLS-1$
            requestHeaders.add(myHeaders.get("Connection")); //$NON-NLS-1$
            requestHeaders.add(myHeaders.get("Host")); //$NON-NLS-1$
            requestHeaders.add(myHeaders.get("Authorization")); //$NON-NLS-1$
            // Wrapped so the status can be read afterwards and checkout Locations captured into
            // variables.
            IResponseProcessor p = WrappingResponseProcessor.create(request, (IResponseProcessor)responseProcessors.get(contentID), variables);
            request.execute(p);
            // A failed command is reported to the transaction's processor as a synthetic 418
            // Transaction Failed response.
            if (!((IWrappingResponseProcessor)p).successful()) {
              int statusCode = ((IWrappingResponseProcessor)p).getStatusCode();
              HttpHeaders headers = new HttpHeaders();
              headers.add(new HttpHeader("content-id", contentID)); //$NON-NLS-1$
              HttpResponse transactionResponse = ResponseFactory.createResponse(
                  new Integer(418).toString(), "Transaction Failed", headers, null, //$NON-NLS-1$
                  transaction);
              transactionResponse.process((IResponseProcessor)responseProcessors.get(transaction.getHeaders().get("content-id").value())); //$NON-NLS-1$
              // A 500 records INTERNAL_SERVER_ERROR; because macroError is then non-null, each
              // later transaction also starts with the flag set, so all remaining commands are
              // skipped. Under ALL execution only the current transaction is abandoned; otherwise
              // the loop stops at once and no later transaction or macro-status processor is
              // notified.
              if (statusCode == 500) {
                macroError = "INTERNAL_SERVER_ERROR"; //$NON-NLS-1$
                continueWithNextTransaction = true;
              } else if (options.getExecution().equals(MacroOptions.Execution.ALL)) {
                continueWithNextTransaction = true;
              } else {
                continueWithNextTransaction = true;
                break;
              }
            }
          }
        } else {
          HttpHeaders headers = new HttpHeaders();
          // Reaching a non-command entry closes the current transaction; if it was not abandoned,
          // its processor gets a 200 OK.
          if (!continueWithNextTransaction) {
              headers.add(new HttpHeader("content-id", contentID)); //$NON-NLS-1$
              OkResponse transactionResponse = new OkResponse(
                  new ResponseStatus("200", "OK"), headers, null, //$NON-NLS-1$ //$NON-NLS-2$
                  transaction);
              transactionResponse.process((IResponseProcessor)responseProcessors.get(transaction.getHeaders().get("content-id").value())); //$NON-NLS-1$
          }
          // Clearing the variables means placeholders resolve only within the transaction that
          // captured them.
          if (contentID.startsWith("t")) { //$NON-NLS-1$
            transaction = request;
            variables.clear();
            continueWithNextTransaction = macroError != null; 
          }else{
            // For the macro-status entry, a macro-error element carrying macroError (null when no
            // 500 occurred) is delivered as a 200 OK body.
            IResponseProcessor macroStatusResponseProcessor = (IResponseProcessor)responseProcessors.get(contentID);
            IXmlBuilder b = XmlBuilder.create();
            b.startXml();
            b.open_XCM_macro_status().open_XCM_macro_error().text(macroError).close_XCM_macro_error().close_XCM_macro_status();
            if (macroStatusResponseProcessor != null) {
              OkResponse macroStatusResponse = new OkResponse(
                  new ResponseStatus("200", "OK"), headers, //$NON-NLS-1$ //$NON-NLS-2$
                  b.createRequestBody().getContent(), transaction);
              macroStatusResponseProcessor.process_200_Ok(macroStatusResponse);
            }
          }
        }
      }
      // Otherwise the last transaction's OK is sent only when a later non-command entry is met, so
      // it is sent here unless that transaction failed or a macro-status entry exists to have
      // closed it.
      if (!continueWithNextTransaction && !requests.containsKey(MACRO_STATUS)) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(new HttpHeader("content-id", transaction.getHeaders().get("content-id").value())); //$NON-NLS-1$ //$NON-NLS-2$
        OkResponse transactionResponse = new OkResponse(
            new ResponseStatus("200", "OK"), headers, null, //$NON-NLS-1$ //$NON-NLS-2$
            transaction);
        transactionResponse.process((IResponseProcessor)responseProcessors.get(transaction.getHeaders().get("content-id").value())); //$NON-NLS-1$
      }
    }
  }

  /**
   * For each captured placeholder, repeatedly replaces its first occurrence in the request path
   * and resets the href, e.g. /$c_0:working-resource$/a with value wr1 becomes /wr1/a.
   */
  private void replaceCommandVariablePlaceholdersInRequestURI(HttpRequest request, Map variables) {
    Iterator it = variables.keySet().iterator();
    while (it.hasNext()) {
      String placeholder = (String)it.next();
      String requestPath = request.getHref().getPath().toString();
      for (int pos = requestPath.indexOf(placeholder); pos != -1; pos = requestPath.indexOf(placeholder)) {
        StringBuffer newRequestPath = new StringBuffer();
        newRequestPath.append(requestPath.substring(0, pos));
        newRequestPath.append((String)variables.get(placeholder));
        newRequestPath.append(requestPath.substring(pos+placeholder.length()));
        requestPath = newRequestPath.toString();
        request.setHref(new Href(requestPath.toString()));
      }
    }
  }
  
  /**
   * Resets the flag on each call; it becomes true only when a 200 reply to OPTIONS lists the macro
   * functionality.
   */
  private boolean checkIfServerSupportsMacro() throws IOException {
    macroSupported = false;
    final OptionsRequest optionRequest = new OptionsRequest(getSession(), true);
    optionRequest.execute(new FailOnAllResponsesAdapter() {
      public void process_200_Ok(OkResponse response) {
        final OptionsResponseParser parser = new OptionsResponseParser();
        parser.parse(response.getBody());
        macroSupported = parser.contains(
            new RepositoryFunctionality("macro")); //$NON-NLS-1$
      }
    });
    return macroSupported;
  }
  
  /**
   * Pairs a variable name, used in placeholders, with a response header name; the two joined by =
   * form the Command-Arguments definition.
   */
  private static class RequestVariableType {
    private String name = null;
    private String type = null;
    private Class[] supportingRequests = null;
    
    public RequestVariableType(String name, String type, Class[] supportingRequests) {
      this.name = name;
      this.type = type;
      this.supportingRequests = supportingRequests;
    }
    
    public String getDefinition() {
      return name + "=" + type; //$NON-NLS-1$
    }
    
    public boolean isSupportedBy(HttpRequest request) {
      for (int i = 0; i < supportingRequests.length; i++) {
        if (supportingRequests[i].isInstance(request)) {
          return true;
        }
      }
      return false;
    }
    
    public String getName() {
      return name;
    }
  }
  
  /**
   * createVariable and the fallback wrapper build this key the same way, so captured values match
   * the placeholders in paths.
   */
  private static class RequestVariable implements IMacroRequestVariable {
    
    private final String placeholder;
    
    public RequestVariable(RequestVariableType type, HttpRequest request) {
      // E.g. content-id c_2 with name working-resource gives $c_2:working-resource$.
      placeholder = "$" + request.getHeaders().get("content-id").value() + ":" +  //$NON-NLS-1$ //$NON-NLS-2$
          type.getName() + "$"; //$NON-NLS-1$
    }
    
    public String getPlaceholder() {
      return placeholder;
    }
    
  }
  
  /**
   * Outcome accessors that WrappingResponseProcessor implements and exposes through its proxy.
   */
  private interface IWrappingResponseProcessor {
    int getStatusCode();
    
    String getStatusDescription();
    
    boolean successful();
  }
  
}
