package com.sap.dtr.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sap.dtr.standin.DtrStandIn.Request;
import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Resource.Kind;
import com.sap.dtr.standin.Xml.Element;
import com.sap.dtr.standin.Xml.Name;

/**
 * The protocol library's streamed reports (protocol-gaps.md §5): XCM:list-collection, and
 * XCM:list-active-versions with XCM:with-content, answered 200 in the compact format that its
 * ResContentParser reads. Per resource: "&lt;status&gt; &lt;reason&gt;" and the href on a line each; per
 * property asked for "&lt;hex length&gt; &lt;value&gt;", "0" when empty or "0X" when the resource lacks it;
 * an empty line; the content's hex length on a line, the bytes, and two line ends.
 */
final class Streams {

    /** The properties list-active-versions reports, in this order. */
    static final List<Name> ACTIVE_VERSION_PROPERTIES = Arrays.asList(Versioning.RESOURCEID, Versioning.OID,
            Resource.RESOURCETYPE, Versioning.PATH, Resource.DELETED, Name.dav("status"));

    private final Dav dav;
    private final Model model;
    private final Propagation propagation;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Streams(Dav dav, Model model) {
        this.dav = dav;
        this.model = model;
        this.propagation = new Propagation(model);
    }

    /**
     * XCM:list-collection: each XCM:item (or the request's resource) and its members down to the
     * Depth (default infinity); deleted resources only without XCM:hide-deleted, folders not
     * with XCM:hide-folders, no content with XCM:prop-only. An item's XCM:isn n keeps what
     * changed after ISN n, deletions included; XCM:name-pattern and XCM:path-pattern (* and ?)
     * filter by name and by XCM:path.
     */
    Response listCollection(Request req, Resource r, Element body) {
        Element select = body.first(Xml.XCM, "select");
        List<Name> names = select == null || select.first(Xml.DAV, "prop") == null ? new ArrayList<Name>()
                : Dav.names(select.first(Xml.DAV, "prop"));
        Element ret = body.first(Xml.XCM, "return");
        boolean hideDeleted = ret != null && ret.first(Xml.XCM, "hide-deleted") != null;
        boolean hideFolders = ret != null && ret.first(Xml.XCM, "hide-folders") != null;
        boolean content = ret == null || ret.first(Xml.XCM, "prop-only") == null;
        Element forItems = body.first(Xml.XCM, "for");
        List<Element> items = forItems == null ? new ArrayList<Element>() : forItems.elements();
        if (items.isEmpty() || items.get(0).name.is(Xml.DAV, "href")) {
            items = Arrays.asList(new Element(Xml.XCM, "item").add(Xml.href(r.getPath())));
        }
        for (Element item : items) {
            Resource root = dav.target(new Element(Xml.XCM, "for").add(item), Xml.XCM, "item");
            int isn = number(item.first(Xml.XCM, "isn"), 0);
            for (Resource t : dav.walk(root, Dav.depth(req, -1), !hideDeleted || isn > 0)) {
                if (!(hideFolders && t.isCollection()) && (isn == 0 || isn(t) > isn) && matches(t, item)) {
                    record(t, names, content);
                }
            }
        }
        return Response.bytes(200, "text/plain; charset=UTF-8", out.toByteArray());
    }

    /**
     * XCM:list-active-versions of a workspace: the versions active after integration XCM:isn
     * (default: the last), only those of the activities in XCM:activity-set
     * (/nonvresbyid/&lt;id&gt;), only those integrated at that ISN with XCM:changed-versions-only.
     * With XCM:with-content the compact format with the content, otherwise a multistatus.
     */
    Response activeVersions(Resource ws, Element body) {
        if (ws.getKind() != Kind.WORKSPACE) {
            throw new Dav.HttpError(Dav.error(409, Xml.XCM, "no-precondition", "not a workspace: " + ws));
        }
        int isn = number(body.first(Xml.XCM, "isn"), ((Versioning.Workspace) ws.entity).lastIsn);
        List<String> activities = new ArrayList<String>();
        for (String path : Dav.hrefPaths(body.first(Xml.XCM, "activity-set"))) {
            activities.add(Model.lastSegment(path));
        }
        boolean changedOnly = body.first(Xml.XCM, "changed-versions-only") != null;
        Element ms = new Element(Xml.DAV, "multistatus");
        List<Resource> vcrs = model.find(ws, Kind.VCR);
        vcrs.add(0, ws);
        for (Resource vcr : vcrs) {
            String oid = ((Versioning.Vcr) vcr.entity).oid;
            Resource v = propagation.activeAt(ws, oid, isn);
            Resource act = v == null ? null : ((Versioning.Version) v.entity).activity;
            if (v != null && (activities.isEmpty() || act != null && activities.contains(act.entity.id))
                    && (!changedOnly || propagation.activatedAt(ws, oid, isn) == isn)) {
                record(v, ACTIVE_VERSION_PROPERTIES, true);
                ms.add(Dav.propResponse(v, ACTIVE_VERSION_PROPERTIES));
            }
        }
        return body.first(Xml.XCM, "with-content") == null ? Response.xml(207, ms)
                : Response.bytes(200, "text/plain; charset=UTF-8", out.toByteArray());
    }

    /** The ISN that activated a VCR's active version in its workspace; 0 for other resources and a workspace's first version. */
    private int isn(Resource r) {
        Versioning.Vcr vcr = r.entity instanceof Versioning.Vcr ? (Versioning.Vcr) r.entity : null;
        return vcr == null ? 0 : Math.max(0, propagation.activatedAt(vcr.ws, vcr.oid, ((Versioning.Workspace) vcr.ws.entity).lastIsn));
    }

    private static boolean matches(Resource t, Element item) {
        Element name = item.first(Xml.XCM, "name-pattern");
        Element path = item.first(Xml.XCM, "path-pattern");
        Element p = t.property(Versioning.PATH);
        return (name == null || t.getName().matches(glob(name.text())))
                && (path == null || p != null && p.text().matches(glob(path.text())));
    }

    private static String glob(String pattern) {
        StringBuilder b = new StringBuilder();
        for (String part : pattern.trim().split("(?=[*?])|(?<=[*?])")) {
            b.append(part.equals("*") ? ".*" : part.equals("?") ? "." : java.util.regex.Pattern.quote(part));
        }
        return b.toString();
    }

    private static int number(Element e, int absent) {
        return e == null ? absent : Integer.parseInt(e.text().trim());
    }

    private void record(Resource t, List<Name> names, boolean withContent) {
        StringBuilder b = new StringBuilder("200 OK\r\n").append(Model.hrefFor(t.getPath())).append("\r\n");
        for (Name n : names) {
            Element e = t.property(n);
            String value = e == null ? null : e.innerXml();
            int length = value == null ? 0 : value.getBytes(StandardCharsets.UTF_8).length;
            b.append(value == null ? "0X" : length == 0 ? "0" : Integer.toHexString(length) + " " + value).append("\r\n");
        }
        byte[] content = withContent && !t.isCollection() && !"T".equals(t.getProperty(Xml.XCM, "deleted")) ? t.getContent() : new byte[0];
        b.append("\r\n").append(Integer.toHexString(content.length)).append("\r\n");
        write(b.toString().getBytes(StandardCharsets.UTF_8));
        write(content);
        write("\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    private void write(byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
