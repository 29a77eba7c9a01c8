package com.sap.dtr.console.deltav;

import com.sap.dtr.console.namespace.Namespace;
import com.sap.dtr.console.namespace.Precondition;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the body of a 403, 409 or 412 response (RFC 3253 section 1.6), e.g.
 * <pre>
 * &lt;DAV:error xmlns:DAV="DAV:" xmlns:XCM="http://xml.sap.com/2002/12/dtr/xcm"&gt;
 *   &lt;XCM:name-conflict/&gt;
 *   &lt;XCM:message&gt;text&lt;/XCM:message&gt;
 * &lt;/DAV:error&gt;
 * </pre>
 * The first child of the <code>error</code> element names the precondition; the text of a
 * child <code>message</code> (or <code>DAV:responsedescription</code>) element is the message.
 * An empty or non-XML body yields {@link Precondition#XCM_no_precondition} and no message.
 */
public class PreconditionFailedResponseParser extends DefaultHandler {

    /**
     * Starts as XCM_no_precondition so getPrecondition never returns null, even for an empty or
     * unparseable body.
     */
    private Precondition precondition = Precondition.XCM_no_precondition;
    /**
     * Only the first non-message child of error names the precondition; later children are
     * ignored.
     */
    private boolean preconditionFound;
    private String message;

    private int depth;
    private boolean inErrorElement;
    /**
     * Non-null only while a message element is open at depth 2; text of elements nested inside it
     * is collected too.
     */
    private StringBuffer messageText;

    public void parse(InputStream responseBody) {
        // A null body keeps the defaults: no precondition and no message.
        if (responseBody == null) {
            return;
        }
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // do not resolve external entities from server responses
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser saxParser = factory.newSAXParser();
            saxParser.parse(responseBody, this);
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is a setup fault rather than a bad body, so it is
            // rethrown unchecked.
            throw new RuntimeException(e);
        } catch (SAXException e) {
            // not an error body (e.g. empty or HTML): keep what has been found so far
        } catch (IOException e) {
            // the body could not be read completely: keep what has been found so far
        }
    }

    /**
     * @return the precondition named in the body, or {@link Precondition#XCM_no_precondition}; never <code>null</code>
     */
    public Precondition getPrecondition() {
        return precondition;
    }

    /**
     * @return the message text of the body, or <code>null</code> if there is none
     */
    public String getMessage() {
        return message;
    }

    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes) {
        depth++;
        if (depth == 1) {
            // The root is matched by local name only, so an error element in any namespace is
            // accepted.
            inErrorElement = "error".equals(localName);
        } else if (depth == 2 && inErrorElement) {
            if (isMessageElement(namespaceURI, localName)) {
                messageText = new StringBuffer();
            } else if (!preconditionFound) {
                precondition = new Precondition(new Namespace(namespaceURI), localName);
                preconditionFound = true;
            }
        }
    }

    public void characters(char[] data, int start, int length) {
        if (messageText != null) {
            messageText.append(data, start, length);
        }
    }

    public void endElement(String namespaceURI, String localName, String qualifiedName) {
        // If there are several message elements, the last one wins; surrounding whitespace is
        // dropped.
        if (depth == 2 && messageText != null) {
            message = messageText.toString().trim();
            messageText = null;
        }
        // Decremented after the check so that depth 2 still refers to the element being closed.
        depth--;
    }

    private static boolean isMessageElement(String namespaceURI, String localName) {
        return "message".equals(localName)
            || (Namespace.DAV.getNamespace().equals(namespaceURI) && "responsedescription".equals(localName));
    }
}
