package com.sap.dtr.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import com.sap.dtr.standin.Resource.Kind;

/**
 * The in-memory repository: its identity and users, and the resource tree rooted at /dtr/.
 * All access from request handlers is synchronized on the model.
 */
public final class Model {

    /** The URL context every href starts with. */
    public static final String CONTEXT = "/dtr";

    /** The fixed folders below the root. */
    static final List<String> FIXED_FOLDERS = Collections.unmodifiableList(Arrays.asList(
            "/ws", "/act", "/prop", "/baseline", "/vsgroup", "/collision", "/int", "/wr", "/vh", "/knownws", "/wp"));

    /**
     * Fixed folders whose members are created by their own methods (MKACTIVITY, MKBASELINE, ...),
     * not by MKCOL or PUT.
     */
    static final List<String> MANAGED_FOLDERS = Collections.unmodifiableList(Arrays.asList(
            "/act", "/prop", "/baseline", "/vsgroup", "/collision", "/int", "/wr", "/vh", "/knownws", "/wp"));

    private final String repositoryId = newId();
    private final Map<String, String> users;
    private final long startupTime = System.currentTimeMillis();
    private final long maxRequestContentLength = 10L * 1024 * 1024;
    private final List<String> functionalities = new ArrayList<String>(Arrays.asList("macro", "revert", "baseline"));
    private final Resource root;
    /** The admin log: gc runs and deletions, oldest first (see Admin). */
    final List<Admin.Entry> adminLog = new ArrayList<Admin.Entry>();
    /** When the compression task last ran, or 0. */
    long compressed;

    Model(Map<String, String> users) {
        this.users = Collections.unmodifiableMap(new LinkedHashMap<String, String>(users));
        root = new Resource(this, null, "", Kind.COLLECTION);
        for (String folder : FIXED_FOLDERS) {
            root.addChild(new Resource(this, root, folder.substring(1), Kind.COLLECTION));
        }
    }

    // ------------------------------------------------------------ accessors

    public String getRepositoryId() {
        return repositoryId;
    }

    public Map<String, String> getUsers() {
        return users;
    }

    public long getStartupTime() {
        return startupTime;
    }

    public long getMaxRequestContentLength() {
        return maxRequestContentLength;
    }

    /** The functionality names OPTIONS advertises. */
    public List<String> getFunctionalities() {
        return Collections.unmodifiableList(functionalities);
    }

    public Resource getRoot() {
        return root;
    }

    /**
     * The resource at a repository path such as "/" or "/ws/a" (without the /dtr context), or null.
     * Deleted VCRs are found too, /vcr/&lt;workspace oid&gt;_&lt;object oid&gt; names a VCR, and
     * /wsh/&lt;workspace oid&gt;/byintegration/all/&lt;isn&gt;/&lt;path&gt; the version active at that ISN.
     */
    public synchronized Resource lookup(String path) {
        String p = normalize(path);
        if (p == null) {
            return null;
        }
        if (p.startsWith("/vcr/")) {
            return Versioning.vcr(this, p.substring(5));
        }
        if (p.startsWith("/wsh/")) {
            return new Propagation(this).history(p.substring(5));
        }
        Resource r = root;
        for (String part : p.split("/")) {
            if (part.length() == 0) {
                continue;
            }
            r = r.getChild(part);
            if (r == null) {
                return null;
            }
        }
        return r;
    }

    boolean checkPassword(String user, String password) {
        String expected = users.get(user);
        return expected != null && expected.equals(password);
    }

    boolean isFixed(Resource r) {
        return r == root || FIXED_FOLDERS.contains(r.getPath());
    }

    /** Whether r is a managed folder or lies below one. */
    boolean isManaged(Resource r) {
        for (String f : MANAGED_FOLDERS) {
            if (r.getPath().equals(f) || r.getPath().startsWith(f + "/")) {
                return true;
            }
        }
        return false;
    }

    /** The resources of a kind in the subtree of r, r included, in tree order. */
    List<Resource> find(Resource r, Kind kind) {
        List<Resource> found = new ArrayList<Resource>();
        if (r.getKind() == kind) {
            found.add(r);
        }
        for (Resource child : r.getChildren()) {
            found.addAll(find(child, kind));
        }
        return found;
    }

    /** Creates a member of a collection. */
    Resource create(Resource parent, String name, Kind kind) {
        Resource r = new Resource(this, parent, name, kind);
        parent.addChild(r);
        return r;
    }

    /** Removes a resource and its subtree. */
    void remove(Resource r) {
        r.getParent().removeChild(r);
    }

    // ------------------------------------------------------------- helpers

    /** A new id: 32 upper-case hex characters. */
    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * Normalizes a repository path: leading slash, no empty segments, no trailing slash ("/" for
     * the root). Returns null if a segment is "." or "..".
     */
    static String normalize(String path) {
        StringBuilder b = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.length() == 0) {
                continue;
            }
            if (part.equals(".") || part.equals("..")) {
                return null;
            }
            b.append('/').append(part);
        }
        return b.length() == 0 ? "/" : b.toString();
    }

    static String parentPath(String path) {
        int i = path.lastIndexOf('/');
        return i <= 0 ? "/" : path.substring(0, i);
    }

    static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The (unencoded) href of a repository path: /dtr/ for the root, else /dtr + path. */
    static String hrefFor(String path) {
        return path.equals("/") ? CONTEXT + "/" : CONTEXT + path;
    }

    /**
     * The repository path an href names (percent-encoded or not; relative to the server or
     * absolute http(s)://host:port/dtr/...), or null if it is not below /dtr.
     */
    static String pathOfHref(String href) {
        String h = decodePercent(href.trim());
        int scheme = h.indexOf("://");
        if (scheme > 0 && scheme < 6) {
            int slash = h.indexOf('/', scheme + 3);
            h = slash < 0 ? "/" : h.substring(slash);
        }
        if (!(h.equals(CONTEXT) || h.startsWith(CONTEXT + "/"))) {
            return null;
        }
        return normalize(h.substring(CONTEXT.length()));
    }

    /** Percent-encodes an href for the wire: everything but unreserved characters and / : @ $ ! * ' ( ) , ; = &amp;. */
    static String encodeHref(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            int c = x & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.~/:@$!*'(),;=&".indexOf(c) >= 0) {
                b.append((char) c);
            } else {
                b.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return b.toString();
    }

    /** Decodes %XX escapes (UTF-8); malformed escapes stay as they are. '+' stays a plus. */
    static String decodePercent(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                flush(plain, out);
                out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 2;
            } else {
                plain.append(c);
            }
        }
        flush(plain, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void flush(StringBuilder plain, ByteArrayOutputStream out) {
        byte[] bytes = plain.toString().getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
        plain.setLength(0);
    }

    /** DAV:getlastmodified format, e.g. "Tue, 01 Jul 2003 10:00:00 GMT". */
    static String httpDate(long millis) {
        return format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", millis);
    }

    /** DAV:creationdate format, e.g. "2003-07-01T10:00:00Z". */
    static String isoDate(long millis) {
        return format("yyyy-MM-dd'T'HH:mm:ss'Z'", millis);
    }

    static String format(String pattern, long millis) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }
}
