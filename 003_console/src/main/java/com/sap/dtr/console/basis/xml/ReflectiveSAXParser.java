package com.sap.dtr.console.basis.xml;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Extended SAXParser that is able to dynamically call a different method for each start element and end element of the XML stream.
 *  Derived classes can provide for each start node and for each end node a method using JavaBeans property naming conventions (e.g. "startDocument()").
 */

public abstract class ReflectiveSAXParser extends DefaultHandler {
  /**
   * Holds one StringBuffer per currently open element, innermost on top. characters appends to the
   * top buffer, so a child's text never lands in its parent's buffer.
   */
  private Stack contentStack = new Stack();
  private boolean ignoreNonHandledElements;
  private Method defaultStartElementHandler;
  private Method defaultEndElementHandler;

  /**
   * When false, an element with neither a matching method nor a default handler aborts parsing
   * with IllegalStateException. When true, such an element is skipped.
   */
  protected ReflectiveSAXParser(boolean ignoreNonHandledElements) {
    this.ignoreNonHandledElements = ignoreNonHandledElements;
  }

  /**
   * Default handler names are resolved once here with getMethod, so they must be public methods of
   * the runtime class or a superclass. The start handler takes (String, Attributes) and the end
   * handler takes (String, Object). A missing method fails construction rather than parsing.
   */
  protected ReflectiveSAXParser(boolean ignoreNonHandledElements, String defaultStartElementHandler,
      String defaultEndElementHandler) {
    this(ignoreNonHandledElements);

    try {
      if (defaultStartElementHandler != null) {
        this.defaultStartElementHandler = this.getClass().getMethod(defaultStartElementHandler,
            new Class[] { String.class, Attributes.class });
      }
      if (defaultEndElementHandler != null) {
        this.defaultEndElementHandler = this.getClass().getMethod(defaultEndElementHandler, new Class[] {
            String.class, Object.class });
      }
    } catch (SecurityException ex) {
      throw new RuntimeException(ex);
    } catch (NoSuchMethodException ex) {
      throw new RuntimeException(ex);
    }
  }

  /// ===================================================================
  /// ===================================================================
  /// Public methods
  /// ===================================================================
  /// ===================================================================

  /** Parses the XML data from a given input stream. */

  public final void parse(InputStream xmlStream) {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      // Namespace awareness makes SAX fill localName. Without it localName may be empty, and
      // substring(0, 1) in invokeMethod would throw.
      factory.setNamespaceAware(true);
      // External entities are never resolved
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      SAXParser saxParser = factory.newSAXParser();

      // Every checked failure below reaches the caller as an unchecked RuntimeException wrapping
      // it.
      saxParser.parse(xmlStream, this);
    } catch (ParserConfigurationException ex) {
      throw new RuntimeException(ex);
    } catch (SAXException ex) {
      throw new RuntimeException(ex);
    } catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /// ===================================================================
  /// ===================================================================
  /// DefaultHandler implementation
  /// ===================================================================
  /// ===================================================================

  /** startElement is not overridable in derived parsers since the derived classes themselves
   *  adhere to a prescribed method naming convention (see doc. of ReflectiveSAXParser class).
   */

  public final void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attributes)
      throws SAXException {
    // The code below simply invokes a method in derived classes whose name is "start" + the capitalized local name.
    // Note: the method name uses JavaBean conventions.
    invokeMethod("start", localName, new Class[] { Attributes.class }, attributes);

    // The buffer is pushed even when the element had no handler and invokeMethod returned early,
    // so every endElement has a buffer to pop.
    contentStack.push(new StringBuffer());
  }

  /** characters collects the text content of the current element; derived parsers typically do not need to override it
   *  since they adhere to a prescribed method naming convention (see doc. of ReflectiveSAXParser class).
   */

  public void characters(char[] data, int start, int length) throws SAXException {
    StringBuffer content = (StringBuffer) contentStack.peek();

    content.append(data, start, length);
  }

  /** endElement is not overridable in derived parsers since the derived classes themselves
   *  adhere to a prescribed method naming convention (see doc. of ReflectiveSAXParser class).
   */

  public final void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
    // Only this element's direct text arrives. For <a>x<b>y</b>z</a>, endB gets "y" and endA gets
    // "xz".
    StringBuffer content = (StringBuffer) contentStack.pop();
    // The code below simply invokes a method in derived classes whose name is "end" + the capitalized local name.
    // Note: the method name uses JavaBean conventions.
    invokeMethod("end", localName, new Class[] { String.class }, content.toString());
  }

  /// ===================================================================
  /// ===================================================================
  /// Private methods
  /// ===================================================================
  /// ===================================================================

  /*
   * If there is no maching method in a derived class, the default handler is used; if there is none either,
   * an exception is thrown unless ignoreNonHandledElements == true.
   * The first letter of the local name is upper-cased and dashes are replaced by underscores.
   */

  private void invokeMethod(String eventHandlerPrefix, String localName, Class parameterTypes[], Object parameter) {
    Method method;
    // For prefix "end" and local name "version-tree" this gives "endVersion_tree". Locale.ENGLISH
    // keeps the upper-casing independent of the default locale.
    String methodName = eventHandlerPrefix + localName.substring(0, 1).toUpperCase(Locale.ENGLISH)
        + localName.substring(1).replaceAll("-", "_");
    try {
      method = null;

      Object[] parameters = null;

      try {
        // getMethod finds only public methods with exactly these parameter types: Attributes for
        // start handlers, String for end handlers.
        method = this.getClass().getMethod(methodName, parameterTypes);

        parameters = new Object[] { parameter };
      } catch (NoSuchMethodException ex) {
        // invoke default method
        parameters = new Object[] { localName, parameter };

        if ("start".equals(eventHandlerPrefix) && defaultStartElementHandler != null) {
          method = defaultStartElementHandler;
        } else if ("end".equals(eventHandlerPrefix) && defaultEndElementHandler != null) {
          method = defaultEndElementHandler;
        }
      }

      if (method == null) {
        if (ignoreNonHandledElements) {
          return;
        } else {
          throw new IllegalStateException(MessageFormat.format(Messages
              .getString("ReflectiveSAXParser.UnexpectedMethod_Exception"), eventHandlerPrefix, localName)); //$NON-NLS-1$
        }
      }

      // An exception thrown by a handler arrives as InvocationTargetException and is wrapped
      // again, so the handler's own exception is the cause of the cause. The IllegalStateException
      // above is not caught here and propagates unwrapped.
      method.invoke(this, parameters);
    } catch (SecurityException ex) {
      throw new RuntimeException(ex);
    } catch (IllegalArgumentException ex) {
      throw new RuntimeException(ex);
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex);
    } catch (InvocationTargetException ex) {
      throw new RuntimeException(ex);
    }
  }
}
