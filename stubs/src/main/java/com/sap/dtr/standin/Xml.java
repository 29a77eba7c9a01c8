package com.sap.dtr.standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A tiny XML tree (elements with attributes, text and child elements), a parser that builds it
 * from request bodies, and a serializer that writes it compactly (no whitespace between tags)
 * with the prefixes DAV and XCM, as the console's parsers require.
 */
public final class Xml {

    public static final String DAV = "DAV:";
    public static final String XCM = "http://xml.sap.com/2002/12/dtr/xcm";

    private Xml() {
    }

    /** A namespace-qualified name. */
    public static final class Name {
        public final String ns;
        public final String local;

        public Name(String ns, String local) {
            this.ns = ns == null ? "" : ns;
            this.local = local;
        }

        public static Name dav(String local) {
            return new Name(DAV, local);
        }

        public static Name xcm(String local) {
            return new Name(XCM, local);
        }

        public boolean is(String ns, String local) {
            return this.ns.equals(ns) && this.local.equals(local);
        }

        public boolean equals(Object o) {
            return o instanceof Name && ((Name) o).ns.equals(ns) && ((Name) o).local.equals(local);
        }

        public int hashCode() {
            return ns.hashCode() * 31 + local.hashCode();
        }

        public String toString() {
            return "{" + ns + "}" + local;
        }
    }

    /** An element: name, attributes, and content (Strings and Elements in document order). */
    public static final class Element {
        public final Name name;
        public final Map<Name, String> attributes = new LinkedHashMap<Name, String>();
        public final List<Object> content = new ArrayList<Object>();

        public Element(Name name) {
            this.name = name;
        }

        public Element(String ns, String local) {
            this(new Name(ns, local));
        }

        public Element add(Element child) {
            content.add(child);
            return this;
        }

        /** Adds a child element and returns the child. */
        public Element child(String ns, String local) {
            Element e = new Element(ns, local);
            content.add(e);
            return e;
        }

        public Element text(String text) {
            if (text != null && text.length() > 0) {
                content.add(text);
            }
            return this;
        }

        public Element attribute(String name, String value) {
            attributes.put(new Name("", name), value);
            return this;
        }

        public String attribute(String name) {
            return attributes.get(new Name("", name));
        }

        public List<Element> elements() {
            List<Element> result = new ArrayList<Element>();
            for (Object o : content) {
                if (o instanceof Element) {
                    result.add((Element) o);
                }
            }
            return result;
        }

        public Element first(String ns, String local) {
            for (Element e : elements()) {
                if (e.name.is(ns, local)) {
                    return e;
                }
            }
            return null;
        }

        /** The text of this element and all descendants, concatenated. */
        public String text() {
            StringBuilder b = new StringBuilder();
            collectText(this, b);
            return b.toString();
        }

        private static void collectText(Element e, StringBuilder b) {
            for (Object o : e.content) {
                if (o instanceof String) {
                    b.append((String) o);
                } else {
                    collectText((Element) o, b);
                }
            }
        }

        /** A deep copy under another name (used to store a property value under its property name). */
        public Element copyAs(Name newName) {
            Element copy = new Element(newName);
            copy.attributes.putAll(attributes);
            for (Object o : content) {
                copy.content.add(o instanceof Element ? ((Element) o).copyAs(((Element) o).name) : o);
            }
            return copy;
        }

        /**
         * The element's content as the console's multistatus parser rebuilds a property value:
         * text unescaped, child elements as &lt;prefix:name&gt;...&lt;/prefix:name&gt; without attributes,
         * href texts decoded.
         */
        public String innerXml() {
            StringBuilder b = new StringBuilder();
            rebuild(this, prefixes(this), b);
            return b.toString();
        }

        private static void rebuild(Element e, Map<String, String> prefixes, StringBuilder b) {
            for (Object o : e.content) {
                if (o instanceof String) {
                    b.append((String) o);
                } else {
                    Element c = (Element) o;
                    String q = qName(c.name, prefixes);
                    b.append('<').append(q).append('>');
                    rebuild(c, prefixes, b);
                    b.append("</").append(q).append('>');
                }
            }
        }
    }

    /** A DAV:href element for a repository path such as "/a/b" (written as /dtr/a/b, encoded). */
    public static Element href(String repositoryPath) {
        return new Element(DAV, "href").text(Model.hrefFor(repositoryPath));
    }

    // ---------------------------------------------------------------- parsing

    /** Parses a request body; returns null for an empty body. Throws IllegalArgumentException when malformed. */
    public static Element parse(byte[] body) {
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder builder = f.newDocumentBuilder();
            builder.setErrorHandler(null);
            Document doc = builder.parse(new ByteArrayInputStream(body));
            return convert(doc.getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException("malformed XML body: " + e.getMessage(), e);
        }
    }

    private static Element convert(org.w3c.dom.Element dom) {
        Element e = new Element(dom.getNamespaceURI(), localName(dom));
        NamedNodeMap attrs = dom.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())) {
                continue;
            }
            e.attributes.put(new Name(a.getNamespaceURI(), localName(a)), a.getNodeValue());
        }
        NodeList children = dom.getChildNodes();
        StringBuilder text = new StringBuilder();
        boolean hasElements = false;
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                flushText(e, text);
                e.content.add(convert((org.w3c.dom.Element) n));
                hasElements = true;
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        flushText(e, text);
        if (hasElements) {
            // whitespace between child elements is formatting, not content
            for (int i = e.content.size() - 1; i >= 0; i--) {
                Object o = e.content.get(i);
                if (o instanceof String && ((String) o).trim().length() == 0) {
                    e.content.remove(i);
                }
            }
        }
        return e;
    }

    private static void flushText(Element e, StringBuilder text) {
        if (text.length() > 0) {
            e.content.add(text.toString());
            text.setLength(0);
        }
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    // ---------------------------------------------------------- serializing

    /** Serializes a document: XML declaration, the root with all namespace declarations, no whitespace. */
    public static byte[] toBytes(Element root) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        write(root, b, prefixes(root), root);
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Assigns a prefix to every namespace used in the tree: DAV, XCM, the URI itself if usable, else nsN. */
    private static Map<String, String> prefixes(Element root) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put(DAV, "DAV");
        map.put(XCM, "XCM");
        collectNamespaces(root, map);
        return map;
    }

    private static void collectNamespaces(Element e, Map<String, String> map) {
        addNamespace(e.name.ns, map);
        for (Name a : e.attributes.keySet()) {
            addNamespace(a.ns, map);
        }
        for (Element c : e.elements()) {
            collectNamespaces(c, map);
        }
    }

    private static void addNamespace(String ns, Map<String, String> map) {
        if (ns.length() == 0 || map.containsKey(ns)) {
            return;
        }
        String prefix = ns;
        if (!isNcName(ns) || ns.toLowerCase().startsWith("xml") || map.containsValue(ns)) {
            int n = 1;
            while (map.containsValue("ns" + n)) {
                n++;
            }
            prefix = "ns" + n;
        }
        map.put(ns, prefix);
    }

    private static boolean isNcName(String s) {
        if (s.length() == 0 || !(Character.isLetter(s.charAt(0)) || s.charAt(0) == '_')) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    private static void write(Element e, StringBuilder b, Map<String, String> prefixes, Element declareOn) {
        String qName = qName(e.name, prefixes);
        b.append('<').append(qName);
        if (e == declareOn) {
            for (Map.Entry<String, String> ns : prefixes.entrySet()) {
                b.append(" xmlns:").append(ns.getValue()).append("=\"");
                escape(ns.getKey(), b, true);
                b.append('"');
            }
        }
        for (Map.Entry<Name, String> a : e.attributes.entrySet()) {
            b.append(' ').append(qName(a.getKey(), prefixes)).append("=\"");
            escape(a.getValue(), b, true);
            b.append('"');
        }
        if (e.content.isEmpty()) {
            b.append("/>");
            return;
        }
        b.append('>');
        boolean isHref = e.name.is(DAV, "href");
        for (Object o : e.content) {
            if (o instanceof String) {
                escape(isHref ? Model.encodeHref((String) o) : (String) o, b, false);
            } else {
                write((Element) o, b, prefixes, declareOn);
            }
        }
        b.append("</").append(qName).append('>');
    }

    private static String qName(Name n, Map<String, String> prefixes) {
        return n.ns.length() == 0 ? n.local : prefixes.get(n.ns) + ":" + n.local;
    }

    private static void escape(String s, StringBuilder b, boolean attribute) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append(attribute ? "&quot;" : "\""); break;
                default: b.append(c);
            }
        }
    }
}
