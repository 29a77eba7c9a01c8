/*
 * Parses a WebDAV multistatus response with SAX and turns it into callbacks for subclasses. A
 * ParsingState holds the current resource, property and value. When a response element appears
 * inside a property value, the current state is pushed on a stack and the nested resource is
 * parsed as its own state. On close, that nested resource is added as an Href to the parent
 * property's value. Elements are recognised through a proxy that derives the expected namespace
 * and local name from its method names.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.InvalidHrefException;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.namespace.Namespace;
import com.sap.dtr.console.namespace.PropertyName;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BaseMultistatusResponseParser extends DefaultHandler {
    
    /**
     * Values of ParsingState.state: START lies outside any response, and the others are set as the
     * response, prop, property and status elements begin.
     */
    private static final int START = 0;
    private static final int EXPECT_RESOURCE_HREF = 1;
    private static final int COLLECT_PROPERTIES = 2;
    private static final int EXPECT_STATUS = 3;
    private static final int PROPERTY_VALUE = 4;
    
    // when set, empty resource hrefs are replaced by a running row number
    private boolean fillEmpyResourcePaths = false;
    /**
     * The next number given to an empty href, counting from 0, so the first empty href becomes the
     * text "0" and the next one "1".
     */
    private int currentRow = 0;
    
	/**
	 * Parsing context for one response; while a nested response is parsed, the contexts of the
	 * enclosing responses wait on the stack.
	 */
	private static class ParsingState {
		ParsingState(int state) {
			this.state = state;
			clearProperties();
		}
		
		/**
		 * Stores the finished value under propertyName. It is an Href array when the value was an
		 * href set, and otherwise the collected text, which for mixed content includes the
		 * re-serialized child tags.
		 */
		void recordPropertyValue(){
			if (valueIsHrefSet != null && valueIsHrefSet.booleanValue()){
				Href[] value = (Href[])hrefSet.toArray(new Href[hrefSet.size()]);
				properties.put(propertyName,value);
			} else {
				properties.put(propertyName,propertyValue.toString());			
			}
		}
		
		/**
		 * New collections are allocated instead of clearing the old ones, so maps already passed
		 * to resourceProperties are not changed by later prop elements.
		 */
		void clearProperties() {
			properties = new HashMap();
			expandedPropertyNames = new HashSet();
		}
		
		Path resource;
	    int state;
		PropertyName propertyName;
		/**
		 * Null until the first child of the property value is seen; then true for a DAV:href or a
		 * nested response, and false otherwise.
		 */
		Boolean valueIsHrefSet;
	    List hrefSet;
		StringBuffer propertyValue;
		Map properties;
		Set expandedPropertyNames; // Set<PropertyName>
		}
	
	private ParsingState state;
	/**
	 * Contexts of enclosing responses; the START state sits under every top-level response.
	 */
	private Stack stack = new Stack(); // Stack<ParsingState>
	/**
	 * Character data received since the last end tag; characters appends to it and endElement
	 * clears it.
	 */
	private StringBuffer content = new StringBuffer();
	private XmlTagsClassifier tagsClassifier =
		XmlTagsClassifierProxy.create();
	/**
	 * Base for the resource path when an href cannot be parsed as an Href; it is null with the
	 * single-argument constructor.
	 */
	private Path prefixForHrefAsOID;
	
	protected final Session session;
	
	protected BaseMultistatusResponseParser(Session session) {
		this.session = session;
	}
	
	protected BaseMultistatusResponseParser(Path prefixForHrefAsOID, Session session){
		this.prefixForHrefAsOID = prefixForHrefAsOID;
		this.session = session;
	}
	
	protected BaseMultistatusResponseParser(Path prefixForHrefAsOID, boolean fillEmpyResourcePaths, Session session){
        this.prefixForHrefAsOID = prefixForHrefAsOID;
        this.fillEmpyResourcePaths = fillEmpyResourcePaths;
        this.session = session;
    }
	
	/**
	 * Each parse starts from a new START state, and parser configuration, SAX and I/O failures are
	 * rethrown as unchecked RuntimeExceptions.
	 */
	public final void parse(InputStream multiStatusResponse) {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setNamespaceAware(true);
      // do not resolve external entities from server responses
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			state = new ParsingState(START);
			saxParser.parse(multiStatusResponse, this);			
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}				
	}
	
	public final void startDocument() throws SAXException {
      startResponse();
	}

	public final void endDocument() throws SAXException {
      endResponse();
    }
	
	/**
	 * The response, prop and status tests come first, so those elements are never taken as
	 * property names or as value content.
	 */
	public final void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		if (tagsClassifier.isDavResponse(uri,localName)) {
			// A response inside a property value marks that property as expanded, with the nested
			// resources as its href set.
			if (state.propertyName != null) {
				state.valueIsHrefSet = Boolean.TRUE;
				state.expandedPropertyNames.add(state.propertyName);
			}
			stack.push(state);
			state = new ParsingState(EXPECT_RESOURCE_HREF);
		} else if (tagsClassifier.isDavProp(uri,localName)) {
            state.state = COLLECT_PROPERTIES;
			state.clearProperties();
		} else if (tagsClassifier.isDavStatus(uri,localName)) {
			state.state = EXPECT_STATUS;
		} else if (state.state == COLLECT_PROPERTIES) {
			state.propertyName = new PropertyName(new Namespace(uri), localName);
			state.state = PROPERTY_VALUE;
			state.valueIsHrefSet = null;
			state.hrefSet = new LinkedList();
			state.propertyValue = new StringBuffer();
		} else if (state.state == PROPERTY_VALUE){		
			if (state.valueIsHrefSet == null){
				state.valueIsHrefSet = new Boolean(tagsClassifier.isDavHref(uri,localName));
			}
			if (!state.valueIsHrefSet.booleanValue()){
				state.propertyValue.append("<").append(qName).append(">");
			}
		} 
        
	}

	/**
	 * Closing a response reports endResource and restores the enclosing context, and the parent
	 * property then receives the nested resource's path.
	 */
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		if (tagsClassifier.isDavResponse(uri,localName)) {
			endResource(state.resource);
			if (stack.isEmpty()) {
				state = null;
			} else {
				Path p = state.resource;
				state = (ParsingState)stack.pop();
				// After a top-level response, the restored context is the START state, whose
				// propertyName is null, so nothing is added.
				if (state != null && state.propertyName != null) {
					state.hrefSet.add(new Href(p));
				}
			}
		} else if (tagsClassifier.isDavHref(uri,localName) && state.state == EXPECT_RESOURCE_HREF) {
            if (fillEmpyResourcePaths && content.length() == 0){
                content = new StringBuffer(Integer.toString(currentRow++));
            }
			// The href is URL-decoded before parsing; if Href rejects it, the raw text is resolved
			// against prefixForHrefAsOID instead.
			try {
				state.resource = new Href(decodeURL(content.toString())).getPath();
			}catch (InvalidHrefException e) {
				state.resource = new Href(prefixForHrefAsOID, content.toString()).getPath();
				
			}
			startResource(state.resource);
		} else if (tagsClassifier.isDavStatus(uri,localName)) {
			// A status such as "HTTP/1.1 404 Not Found" splits on spaces to "404", which selects
			// the ResponseStatus passed along with the properties collected since the last prop.
			String statusString = decodeXML(content.toString());
      String statusCode = statusString.split(" ")[1];
			ResponseStatus status = ResponseStatus.getByStatusCode(statusCode);
			resourceProperties(state.resource,status,state.properties,state.expandedPropertyNames);
		} else if (state.state == PROPERTY_VALUE) {
			PropertyName currentPropName = new PropertyName(new Namespace(uri), localName);
			
			if (state.valueIsHrefSet != null && state.valueIsHrefSet.booleanValue()){
				if (tagsClassifier.isDavHref(uri,localName)){
					state.hrefSet.add(new Href(this.decodeURL(content.toString())));
				}
			} else {
				state.propertyValue.append(decodeXML(content.toString()));
				if (!currentPropName.equals(state.propertyName)) {
					state.propertyValue.append("</").append(qName).append(">");
				}
			}
			
			// Closing the property element itself stores the value and returns to collecting
			// further properties.
			if (currentPropName.equals(state.propertyName)) {
				state.recordPropertyValue();
				state.state = COLLECT_PROPERTIES;
			}		
		}
		// Clearing after every end tag keeps one element's text out of the next.
		content = new StringBuffer();
	}
	
	/**
	 * Maps one hex digit of either case to its value, so 'c' and 'C' both give 12; any other
	 * character raises IllegalArgumentException with a localized message.
	 */
	private byte convertHexDigit(char ch){
    	if ((ch >= '0') && (ch <= '9')){
    		return (byte)(ch - '0');
    	} else if ((ch >= 'a') && (ch <= 'f')){
    		return (byte)(ch - 'a' + 10);
    	} else if ((ch >= 'A') && (ch <= 'F')){
    		return (byte)(ch - 'A' + 10);
    	} else {
    		throw new IllegalArgumentException(MessageFormat.format(Messages.getString("BaseMultistatusResponseParser.CharacterIsNotAHexDigit_Exception"), new Character(ch))); //$NON-NLS-1$
    	}
    }
	
	/**
	 * Decodes URL escapes: '+' becomes a space and %XY becomes the byte with that hex value. The
	 * bytes are then read as UTF-8, so "a%2Fb+c" gives "a/b c", and multi-byte escapes join into
	 * one character.
	 */
	private String decodeURL(String value){
    	int len = value.length();
    	byte[] dst = new byte[len];
    	int ix = 0;
    	int ox = 0;
    	while(ix < len){
    		byte ch = (byte)value.charAt(ix++);
    		if (ch == '+'){
        		ch = ' ';
        	} else if (ch == '%'){
        		ch = (byte)((convertHexDigit(value.charAt(ix)) << 4) + convertHexDigit(value.charAt(ix+1)));
        		ix += 2;
        	}
    		dst[ox++] = ch;
        }
    	try {
    		return new String(dst,0,ox,"UTF8");
    	} catch(UnsupportedEncodingException e){
    		throw new RuntimeException(e); // should never happen
    	}
    }
	
	/**
	 * Replaces the five predefined XML entities, so "a&lt;b" gives "a<b". The output array is
	 * allocated only at the first '&'; until then ox just counts unchanged characters, which are
	 * copied in one step. Input without '&' is returned as it is.
	 */
	private String decodeXML(String value) {
		// &gt; => >
		// &lt; => <
		// &amp; => &
		// &apos; => '
		// &quot; => "
		char[] dst = null;
		int len = value.length();
    	int ix = 0;
    	int ox = 0;
    	while(ix < len){
    		char ch = value.charAt(ix++);
    		// An '&' not followed by one of these entity names stays a literal '&'.
    		if (ch == '&'){
    			if (value.startsWith("lt;", ix)) {
    				ch = '<';
    				ix += 3;
    			} else if (value.startsWith("gt;", ix)) {
    				ch = '>';
    				ix += 3;
    			} else if (value.startsWith("amp;", ix)) {
    				ch = '&';
    				ix += 4;
    			} else if (value.startsWith("apos;", ix)) {
    				ch = '\'';
    				ix += 5;
    			} else if (value.startsWith("quot;", ix)) {
    				ch = '"';
    				ix += 5;
    			}
    		} else if (dst == null){
    			ox++;
    			continue;
    		}
    		if (dst == null){
    			dst = new char[len];
    			value.getChars(0,ox,dst, 0);
    		}
    		dst[ox++] = ch;
        }
    	if (dst != null){
    		return new String(dst,0,ox);
    	}else{
    		return value;
    	}		
	}
	
	/**
	 * SAX may deliver one text node in several chunks, so each chunk is appended to content.
	 */
	public final void characters (char ch[], int start, int length)	throws SAXException {
		content.append(ch,start,length);
	}

	/**
	 * Subclass callbacks, called in document order: startResponse once, then for each response
	 * startResource, resourceProperties for each status and endResource, and finally endResponse.
	 */
	protected abstract void startResponse();
	
	protected abstract void startResource(Path resource);
	
	protected abstract void resourceProperties(Path resource,ResponseStatus status,Map properties,Set expandedPropertyNames);

	protected abstract void endResource(Path resource);
    
    protected abstract void endResponse();

	/**
	 * Each method tests an element's namespace and local name, both of which are encoded in the
	 * method's name.
	 */
	private interface XmlTagsClassifier {
		boolean isDavResponse(String namespceUri, String localName);		
		boolean isDavStatus(String namespceUri, String localName);
		boolean isDavProp(String namespceUri, String localName);
		boolean isDavPropstat(String namespceUri, String localName);
		boolean isDavHref(String namespceUri, String localName);
	}

	/**
	 * Implements the classifier without per-method code by deriving the expected element from the
	 * name of the method called.
	 */
	private static class XmlTagsClassifierProxy implements InvocationHandler {
	    static XmlTagsClassifier create() {
			return (XmlTagsClassifier)Proxy.newProxyInstance(
					XmlTagsClassifierProxy.class.getClassLoader(),
					new Class[]{XmlTagsClassifier.class},
					new XmlTagsClassifierProxy());
		}
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String methodName = method.getName();
			// For isDavHref, characters 2 to 5 read "Dav", which selects the DAV namespace, and
			// the rest, "Href", is compared to the local name ignoring case, so it matches href.
			String expectedNamespace = methodName.substring(2,5).equals("Dav") //$NON-NLS-1$
				?  Namespace.DAV.getNamespace()
				:  Namespace.XCM.getNamespace();
			String expectedName = methodName.substring(5);
			String argumentNamespace = (String)args[0];
			String argumentName =  (String)args[1]; 
			return expectedNamespace.equals(argumentNamespace) 
				&& expectedName.equalsIgnoreCase(argumentName);
		}
	}
}
