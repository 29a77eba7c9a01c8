package com.sap.dtr.console.basis.xml;

import com.sap.dtr.console.basis.Codecs;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.deltav.HttpBody;
import com.sap.dtr.console.namespace.ExpandedPropertyName;
import com.sap.dtr.console.namespace.Namespace;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The underlying idea of this class is to create a java template for an XML
 * document type such as the textual documents that are exchanged via HTTP.
 * Using dynamic proxies combined with stub methods, this class generates the
 * corresponding XML at runtime.
 */
public class XmlBuilder implements InvocationHandler {
	/**
	 * Reassigned in the constructor if UTF-8 is unavailable, so the XML declaration always names
	 * the charset actually used by the writer.
	 */
	private String encoding = "UTF-8";
	private ByteArrayOutputStream utf8Bytes;
	private OutputStreamWriter utf8Writer;
	private Map attributes = new HashMap();
	private Set namespaces = new HashSet();
	private boolean standardNamespacesAdded;

	private XmlBuilder() {
		utf8Bytes = new ByteArrayOutputStream();
		try {
			utf8Writer = new OutputStreamWriter(utf8Bytes, encoding);
		} catch (UnsupportedEncodingException e) {
			// Fallback to the platform default charset; the next line records its name so the
			// declaration and the URL encoding of hrefs match the bytes written.
			utf8Writer = new OutputStreamWriter(utf8Bytes);
			encoding = utf8Writer.getEncoding();
		}
	}

	/**
	 * Create a modeled instance of IXmlBuilder whose stub methods build an
	 * XML document.
	 * 
	 * @return The Modeled instance
	 */
	public static IXmlBuilder create() {
		return (IXmlBuilder) Proxy.newProxyInstance(
				XmlBuilder.class.getClassLoader(), new Class[] { IXmlBuilder.class},
				new XmlBuilder());
	}

	/**
	 * Construct the XML body during invocation of the modeled methods.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Every modeled method except createRequestBody returns the proxy, so calls can be
		// chained; unknown method names write nothing.
		String methodName = method.getName();

		if (methodName.equals("createRequestBody")) {
			// The writer buffers characters, so it must be flushed before the bytes are read or
			// the tail of the document is lost.
			utf8Writer.flush();
			utf8Bytes.flush();
			return new HttpBody("text/xml", utf8Bytes.toByteArray());
		}

		if (methodName.equals("startXml")) {
			utf8Writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
		} else if (methodName.equals("text")) {
			if (args[0] != null) {
				utf8Writer.write(encodeXML((String) args[0]));
			}
		} else if (methodName.equals("disableDefaultNamespaces")) {
			standardNamespacesAdded = true;
		} else if (methodName.equals("openPropertyTag")) {
			PropertyName pn = (PropertyName) args[0];
			utf8Writer.write("<");
			utf8Writer.write(pn.qName());
			utf8Writer.write(">");
		} else if (methodName.equals("closePropertyTag")) {
			PropertyName pn = (PropertyName) args[0];
			utf8Writer.write("</");
			utf8Writer.write(pn.qName());
			utf8Writer.write(">");
		} else if (methodName.equals("emptyPropertyTag")) {
			PropertyName pn = (PropertyName) args[0];
			utf8Writer.write("<");
			utf8Writer.write(pn.qName());
			utf8Writer.write("/>");
		} else if (methodName.equals("emptyPropertyTags")) {
			PropertyNamesList list = (PropertyNamesList) args[0];
			// This method writes only each qName, so nested property names would be silently
			// dropped; expanded lists must use emptyExpandedPropertyTags.
			if (list.containsExpandedProperties()) {
				throw new IllegalArgumentException(
						Messages.getString("XmlBuilder.EmptyPropertyTagsMethodDoesNotExpandExpandedProperties_Exception"));
			}
			Iterator it = list.iterator();
			while (it.hasNext()) {
				PropertyName name = (PropertyName) it.next();
				utf8Writer.write("<");
				utf8Writer.write(name.qName());
				utf8Writer.write("/>");
			}
		} else if (methodName.equals("emptyExpandedPropertyTags")) {
			PropertyNamesList list = (PropertyNamesList) args[0];
			Iterator it = list.iterator();
			while (it.hasNext()) {
				IXmlBuilder builder = (IXmlBuilder) proxy;
				PropertyName name = (PropertyName) it.next();

				// Attributes stay pending until the next tag is written, so they must be set
				// before the open_ or empty_ call they belong to.
				builder.withAttribute("name", name.getName()).withAttribute("namespace",
						name.getNamespace().toString());

				if (name instanceof ExpandedPropertyName) {
					builder.open_DAV_property();

					PropertyNamesList nestedPropertyNames = ((ExpandedPropertyName) name).getNestedPropertyNames();
					// Recursion goes through the proxy so the nested tags pass through invoke like
					// any other call.
					builder.emptyExpandedPropertyTags(nestedPropertyNames);

					builder.close_DAV_property();
				} else {
					builder.empty_DAV_property();
				}
			}

		} else if (methodName.equals("withAttribute")) {
			String attrName = (String) args[0];
			String attrValue = (String) args[1];
			// A repeated name overwrites the earlier value; attributes are written in HashMap
			// order, not call order.
			attributes.put(attrName, attrValue);
		} else if (methodName.equals("withNamespace")) {
			Namespace ns = (Namespace) args[0];
			namespaces.add(ns);
		} else if (methodName.startsWith("open__")) {
			String tagName = methodName.substring(6);
			openTag(null, tagName);
		} else if (methodName.startsWith("open_")) {
			// The alias is always exactly three characters: "open_DAV_version_tree" gives alias
			// "DAV" and tag "version_tree", written as "DAV:version-tree".
			String nsAlias = methodName.substring(5, 8);
			String tagName = methodName.substring(9);
			openTag(nsAlias, tagName);
		} else if (methodName.startsWith("close__")) {
			String tagName = methodName.substring(7);
			closeTag(null, tagName);
		} else if (methodName.startsWith("close_")) {
			String nsAlias = methodName.substring(6, 9);
			String tagName = methodName.substring(10);
			closeTag(nsAlias, tagName);
		} else if (methodName.startsWith("empty__")) {
			String tagName = methodName.substring(7);
			emptyTag(null, tagName);
		} else if (methodName.startsWith("empty_")) {
			String nsAlias = methodName.substring(6, 9);
			String tagName = methodName.substring(10);
			emptyTag(nsAlias, tagName);
		} else if (methodName.equals("href")) {
			Href href = (Href) args[0];
			openTag("DAV", "href");
			// The href is URL-encoded in the document charset and then XML-escaped.
			utf8Writer.write(encodeXML(Codecs.URLEncode(href.toString(), encoding)));
			closeTag("DAV", "href");
		}
		return proxy;
	}

	/**
	 * Appends an opening tag with any attributes and namespaces to the XML
	 * body.
	 * 
	 * @param nsAlias
	 *            The namespace prefix of the tag.
	 * @param name
	 *            The local tag name.
	 * @throws IOException
	 */
	private void openTag(String nsAlias, String name) throws IOException {
		String correctedName = getCorrectedName(name);

		utf8Writer.write("<");
		if (nsAlias != null) {
			utf8Writer.write(nsAlias);
			utf8Writer.write(":");
		}
		utf8Writer.write(correctedName);
		writeNamespaces();
		writeAttributes();
		utf8Writer.write(">");
	}

	/**
	 * Return the corrected name for a tag: all underline characters(_) are
	 * replaced with hyphens(-).
	 */
	private String getCorrectedName(String name) {
		// Java method names cannot contain hyphens, so "version_tree" becomes "version-tree".
		return name.replace('_', '-');
	}

	/**
	 * Appends a closing tag to the XML body
	 * 
	 * @param nsAlias
	 *            The namespace prefix of the tag.
	 * @param name
	 *            The local tag name.
	 * @throws IOException
	 */
	private void closeTag(String nsAlias, String name) throws IOException {
		String correctedName = getCorrectedName(name);

		utf8Writer.write("</");
		if (nsAlias != null) {
			utf8Writer.write(nsAlias);
			utf8Writer.write(":");
		}
		utf8Writer.write(correctedName);
		utf8Writer.write(">");
	}

	/**
	 * Appends an empty tag with any attributes to the XML body.
	 * 
	 * @param nsAlias
	 *            The namespace prefix of the tag.
	 * @param name
	 *            The local tag name.
	 * @throws IOException
	 */
	private void emptyTag(String nsAlias, String name) throws IOException {
		String correctedName = getCorrectedName(name);

		utf8Writer.write("<");
		if (nsAlias != null) {
			utf8Writer.write(nsAlias);
			utf8Writer.write(":");
		}
		utf8Writer.write(correctedName);
		// Empty tags never write namespace declarations; namespaces added before one stay pending
		// until the next opening tag.
		writeAttributes();
		utf8Writer.write("/>");
	}

	/**
	 * Writes the namespace declarations to the XML body.
	 * 
	 * @throws IOException
	 */
	private void writeNamespaces() throws IOException {
		// DAV and XCM are declared once, on the first opening tag, which is expected to be the
		// root; disableDefaultNamespaces suppresses this by setting the flag early.
		if (!standardNamespacesAdded) {
			utf8Writer.write(" xmlns:");
			utf8Writer.write(Namespace.DAV.getAlias());
			utf8Writer.write("=\"");
			utf8Writer.write(Namespace.DAV.getNamespace());
			utf8Writer.write("\"");
			utf8Writer.write(" xmlns:");
			utf8Writer.write(Namespace.XCM.getAlias());
			utf8Writer.write("=\"");
			utf8Writer.write(Namespace.XCM.getNamespace());
			utf8Writer.write("\"");

			standardNamespacesAdded = true;
		}

		Iterator it = namespaces.iterator();
		while (it.hasNext()) {
			Namespace ns = (Namespace) it.next();
			// DAV and XCM are never declared from the pending set, even when the defaults were
			// disabled.
			if (!ns.isDav() && !ns.isXcm()) {
				utf8Writer.write(" xmlns");
				// A null alias produces a default namespace declaration, xmlns="...".
				if (ns.getAlias() != null) {
					utf8Writer.write(":");
					utf8Writer.write(ns.getAlias());
				}
				utf8Writer.write("=\"");
				utf8Writer.write(ns.toString());
				utf8Writer.write("\"");
			}
		}

		// Pending namespaces apply to one opening tag only.
		namespaces.clear();
	}

	/**
	 * Writes the attribute declarations to the XML body.
	 * 
	 * @throws IOException
	 */
	private void writeAttributes() throws IOException {
		Iterator it = attributes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			utf8Writer.write(" ");
			utf8Writer.write((String) entry.getKey());
			utf8Writer.write("=\"");
			utf8Writer.write((String) entry.getValue());
			utf8Writer.write("\"");
		}

		attributes.clear();
	}

	/**
	 * Char-encodes a string containing xml
	 * 
	 * @param value
	 *            the xml string to be char-encoded
	 * @return the char-encoded xml string
	 */
	private String encodeXML(String value) {
		StringBuffer buf = null;
		int len = value.length();

		for (int i = 0; i < len; i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '<' :
				case '>' :
				case '&' :
				case '"' :
					// The buffer is created only at the first character that needs escaping,
					// copying the unchanged prefix; input without such characters is returned as
					// the same instance.
					if (buf == null) {
						buf = new StringBuffer();
						buf.append(value.substring(0, i));
					}
					switch (ch) {
						case '<' :
							buf.append("&lt;");
							// continue skips the raw append below, so "a<b" becomes "a&lt;b".
							continue;
						case '>' :
							buf.append("&gt;");
							continue;
						case '&' :
							buf.append("&amp;");
							continue;
						case '"' :
							buf.append("&quot;");
							continue;
						case '\'' :
							buf.append("&apos;");
							continue;
					}
					break;
			}
			if (buf != null) {
				buf.append(ch);
			}
		}
		if (buf != null) {
			return buf.toString();
		} else {
			return value;
		}
	}
}
