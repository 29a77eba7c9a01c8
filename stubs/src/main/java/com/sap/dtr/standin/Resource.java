package com.sap.dtr.standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.sap.dtr.standin.Xml.Element;
import com.sap.dtr.standin.Xml.Name;

/**
 * A node of the stand-in's resource tree: a path (name and parent), a kind, dead properties in
 * any namespace, content, and children. Live properties are computed from these fields.
 */
public final class Resource {

    /**
     * The kind of a node; {@link #xcmType} is what XCM:resource-type reports.
     * The kinds from WORKSPACE on carry their state in a {@link Versioning.Entity}, which also
     * decides whether the node is a collection.
     */
    public enum Kind {
        /** A plain folder outside any workspace, including the root and its fixed folders. */
        COLLECTION("COLLECTION", true),
        /** A plain, unversioned file outside any workspace. */
        FILE("FILE", false),
        /** A workspace: also the version-controlled root folder of its files. */
        WORKSPACE("WORKSPACE", true),
        /** A version-controlled file or folder in a workspace: the view of its active version. */
        VCR("VCR", false),
        /** A checked-in version, under /vh/&lt;object id&gt;. */
        VERSION("VERSION", false),
        /** A checked-out resource under /wr, or a change made below a checked-out folder. */
        WORKING_RESOURCE("WORKING_RESOURCE", false),
        ACTIVITY("ACTIVITY", false),
        INTEGRATION("INTEGRATION", false),
        PROPAGATION_LIST("PROPAGATION_LIST", false),
        BASELINE("BASELINE", false),
        COLLISION("COLLISION", false),
        VERSIONSET_GROUP("VERSIONSET_GROUP", true),
        VERSIONSET_GROUP_ELEMENT("VERSIONSET_GROUP_ELEMENT", false);

        public final String xcmType;
        public final boolean collection;

        Kind(String xcmType, boolean collection) {
            this.xcmType = xcmType;
            this.collection = collection;
        }
    }

    static final Name DISPLAYNAME = Name.dav("displayname");
    static final Name RESOURCETYPE = Name.dav("resourcetype");
    static final Name CREATIONDATE = Name.dav("creationdate");
    static final Name GETLASTMODIFIED = Name.dav("getlastmodified");
    static final Name GETCONTENTLENGTH = Name.dav("getcontentlength");
    static final Name GETCONTENTTYPE = Name.dav("getcontenttype");
    static final Name RESOURCE_TYPE = Name.xcm("resource-type");
    static final Name DELETED = Name.xcm("deleted");
    static final Name CONTENT_MD5 = Name.xcm("content-MD5");
    static final Name WORKSPACE_ENABLED = Name.xcm("workspace-enabled");
    static final Name REPOSITORYID = Name.xcm("repositoryid");
    static final Name MAX_REQUEST_CONTENT_LENGTH = Name.xcm("max-request-content-length");

    private final Model model;
    private final String name;
    private final Resource parent;
    private final Kind kind;
    private final long created;
    private long modified;
    private final TreeMap<String, Resource> children = new TreeMap<String, Resource>();
    private final Map<Name, Element> deadProperties = new LinkedHashMap<Name, Element>();
    private byte[] content = new byte[0];
    private String contentType;
    private boolean workspaceEnabled;
    /** The state of the DTR kinds, null for plain resources. */
    Versioning.Entity entity;

    Resource(Model model, Resource parent, String name, Kind kind) {
        this.model = model;
        this.parent = parent;
        this.name = name;
        this.kind = kind;
        this.created = System.currentTimeMillis();
        this.modified = created;
    }

    // ------------------------------------------------------------ accessors

    public String getName() {
        return name;
    }

    /** The repository path, e.g. "/" or "/ws/a" (without the /dtr context). */
    public String getPath() {
        if (parent == null) {
            return "/";
        }
        String p = parent.getPath();
        return (p.equals("/") ? "" : p) + "/" + name;
    }

    Model getModel() {
        return model;
    }

    public Resource getParent() {
        return parent;
    }

    public Kind getKind() {
        return kind;
    }

    public boolean isCollection() {
        return entity != null ? entity.isCollection() : kind.collection;
    }

    public List<Resource> getChildren() {
        synchronized (model) {
            return new ArrayList<Resource>(children.values());
        }
    }

    public Resource getChild(String childName) {
        synchronized (model) {
            return children.get(childName);
        }
    }

    public byte[] getContent() {
        synchronized (model) {
            return content.clone();
        }
    }

    public String getContentAsString() {
        return new String(getContent(), StandardCharsets.UTF_8);
    }

    /** The content type given on PUT, or null. */
    public String getContentType() {
        return contentType;
    }

    public long getCreated() {
        return created;
    }

    public long getModified() {
        return modified;
    }

    /**
     * A live or dead property's value as the console reads it (text, child elements written as
     * &lt;prefix:name/&gt;, hrefs as /dtr/... encoded), or null when the resource has no such property.
     */
    public String getProperty(String namespace, String localName) {
        synchronized (model) {
            Element e = property(new Name(namespace, localName));
            return e == null ? null : e.innerXml();
        }
    }

    /** The names of the dead properties, in the order they were first set. */
    public List<Name> getDeadPropertyNames() {
        synchronized (model) {
            return new ArrayList<Name>(deadProperties.keySet());
        }
    }

    public String toString() {
        return kind + " " + getPath();
    }

    // ----------------------------------------------------- tree operations

    void addChild(Resource child) {
        children.put(child.name, child);
        touch();
    }

    void removeChild(Resource child) {
        children.remove(child.name);
        touch();
    }

    void setContent(byte[] bytes, String type) {
        content = bytes;
        contentType = type == null || type.trim().length() == 0 ? null : type;
        touch();
    }

    private void touch() {
        modified = System.currentTimeMillis();
    }

    /** Whether the node is still in the tree (and not removed with an ancestor). */
    boolean attached() {
        return parent == null ? this == model.getRoot() : parent.getChild(name) == this && parent.attached();
    }

    // ------------------------------------------------------------ properties

    /** The live properties this resource reports, in report order, with their values. */
    Map<Name, Element> liveProperties() {
        Map<Name, Element> p = new LinkedHashMap<Name, Element>();
        put(p, DISPLAYNAME, parent == null ? "" : name);
        Element rt = new Element(RESOURCETYPE);
        if (isCollection()) {
            rt.child(Xml.DAV, "collection");
        }
        p.put(RESOURCETYPE, rt);
        put(p, CREATIONDATE, Model.isoDate(created));
        put(p, GETLASTMODIFIED, Model.httpDate(modified));
        put(p, RESOURCE_TYPE, kind.xcmType);
        put(p, DELETED, entity != null && entity.isDeleted() ? "T" : "F");
        if (entity != null) {
            if (entity.hasContent() && !isCollection()) {
                contentProperties(p);
            }
            entity.properties(p);
        } else if (kind == Kind.COLLECTION) {
            put(p, WORKSPACE_ENABLED, workspaceEnabled ? "T" : "F");
            if (parent == null) {
                put(p, REPOSITORYID, model.getRepositoryId());
                put(p, MAX_REQUEST_CONTENT_LENGTH, Long.toString(model.getMaxRequestContentLength()));
            }
        } else {
            contentProperties(p);
        }
        return p;
    }

    private void contentProperties(Map<Name, Element> p) {
        put(p, GETCONTENTLENGTH, Integer.toString(content.length));
        if (contentType != null) {
            put(p, GETCONTENTTYPE, contentType);
        }
        put(p, CONTENT_MD5, md5(content));
    }

    static void put(Map<Name, Element> p, Name n, String value) {
        p.put(n, new Element(n).text(value));
    }

    /** A live or dead property (element named after the property), or null. */
    Element property(Name n) {
        Element live = liveProperties().get(n);
        return live != null ? live : deadProperties.get(n);
    }

    /** All property names, live first. */
    List<Name> propertyNames() {
        List<Name> names = new ArrayList<Name>(liveProperties().keySet());
        for (Name n : deadProperties.keySet()) {
            if (!names.contains(n)) {
                names.add(n);
            }
        }
        return names;
    }

    /** All properties with values, live first. */
    List<Element> allProperties() {
        Map<Name, Element> live = liveProperties();
        List<Element> all = new ArrayList<Element>(live.values());
        for (Map.Entry<Name, Element> d : deadProperties.entrySet()) {
            if (!live.containsKey(d.getKey())) {
                all.add(d.getValue());
            }
        }
        return all;
    }

    /**
     * Checks whether PROPPATCH may set (value != null) or remove (value == null) a property.
     * Returns null if allowed, otherwise the reason.
     */
    String checkPatch(Name n, Element value) {
        if (entity != null && entity.patches(n)) {
            return entity.checkPatch(n, value);
        }
        if (!liveProperties().containsKey(n)) {
            return null; // dead property, any namespace
        }
        if (kind == Kind.COLLECTION && n.equals(WORKSPACE_ENABLED)) {
            if (value == null) {
                return "XCM:workspace-enabled cannot be removed";
            }
            String v = value.text().trim();
            return v.equals("T") || v.equals("F") ? null : "XCM:workspace-enabled must be T or F";
        }
        return "protected live property";
    }

    /** Applies a PROPPATCH setting or removal that {@link #checkPatch} allowed. */
    void patch(Name n, Element value) {
        if (entity != null && entity.patches(n)) {
            entity.patch(n, value);
        } else if (kind == Kind.COLLECTION && n.equals(WORKSPACE_ENABLED)) {
            workspaceEnabled = value.text().trim().equals("T");
        } else if (value == null) {
            deadProperties.remove(n);
        } else {
            deadProperties.put(n, value.copyAs(n));
        }
    }

    static String md5(byte[] bytes) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder b = new StringBuilder();
            for (byte x : d) {
                b.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
            }
            return b.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
