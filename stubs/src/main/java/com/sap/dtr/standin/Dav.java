package com.sap.dtr.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sap.dtr.standin.DtrStandIn.Request;
import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Resource.Kind;
import com.sap.dtr.standin.Xml.Element;
import com.sap.dtr.standin.Xml.Name;

/**
 * The WebDAV/DeltaV methods: each computes its reply from the model and the request.
 * Called with the model's lock held.
 */
final class Dav {

    static final String ALLOW = "OPTIONS, PROPFIND, PROPPATCH, GET, PUT, MKCOL, DELETE, REPORT";

    private static final int INFINITY = -1;

    /** Ends a request early with a prepared response (400, 404, 409, ...). */
    static final class HttpError extends RuntimeException {
        final Response response;

        HttpError(Response response) {
            super(null, null, false, false);
            this.response = response;
        }
    }

    private final Model model;

    Dav(Model model) {
        this.model = model;
    }

    Response handle(Request req) {
        String m = req.method;
        if (m.equals("PROPFIND")) {
            return propfind(req);
        } else if (m.equals("PROPPATCH")) {
            return proppatch(req);
        } else if (m.equals("GET")) {
            return get(req);
        } else if (m.equals("PUT")) {
            return put(req);
        } else if (m.equals("MKCOL")) {
            return mkcol(req);
        } else if (m.equals("DELETE")) {
            return delete(req);
        } else if (m.equals("OPTIONS")) {
            return options(req);
        } else if (m.equals("REPORT")) {
            return report(req);
        }
        Response r = Response.text(405, m + " is not implemented by the stand-in");
        r.headers.put("Allow", ALLOW);
        return r;
    }

    // ------------------------------------------------------------ PROPFIND

    private Response propfind(Request req) {
        Resource r = existing(req);
        int depth = depth(req, INFINITY);
        Element body = parseBody(req);
        List<Name> names = null;
        boolean propname = false;
        if (body != null) {
            if (!body.name.is(Xml.DAV, "propfind")) {
                throw new HttpError(Response.text(400, "expected DAV:propfind"));
            }
            Element prop = body.first(Xml.DAV, "prop");
            if (prop != null) {
                names = new ArrayList<Name>();
                for (Element e : prop.elements()) {
                    names.add(e.name);
                }
            } else {
                propname = body.first(Xml.DAV, "propname") != null;
            }
        }
        Element ms = new Element(Xml.DAV, "multistatus");
        for (Resource t : walk(r, depth, showDeleted(req))) {
            Element response = response(t);
            if (names != null) {
                List<Element> found = new ArrayList<Element>();
                List<Element> missing = new ArrayList<Element>();
                for (Name n : names) {
                    Element v = t.property(n);
                    if (v != null) {
                        found.add(v);
                    } else {
                        missing.add(new Element(n));
                    }
                }
                propstat(response, found, 200, null);
                propstat(response, missing, 404, null);
            } else if (propname) {
                List<Element> empty = new ArrayList<Element>();
                for (Name n : t.propertyNames()) {
                    empty.add(new Element(n));
                }
                propstat(response, empty, 200, null);
            } else {
                propstat(response, t.allProperties(), 200, null);
            }
            ms.add(response);
        }
        return Response.xml(207, ms);
    }

    /** The resource and its members down to depth (0, 1 or INFINITY), the resource first, members by name. */
    private List<Resource> walk(Resource r, int depth, boolean showDeleted) {
        List<Resource> list = new ArrayList<Resource>();
        list.add(r);
        if (depth != 0 && r.isCollection()) {
            for (Resource child : members(r, showDeleted)) {
                if (depth == 1) {
                    list.add(child);
                } else {
                    list.addAll(walk(child, depth, showDeleted));
                }
            }
        }
        return list;
    }

    /**
     * The members listed for a collection. Plain resources are removed by DELETE, so none is
     * hidden yet; deleted VCRs, once they exist, are listed only with ?showDeleted=true.
     */
    private List<Resource> members(Resource r, boolean showDeleted) {
        return r.getChildren();
    }

    private static boolean showDeleted(Request req) {
        return "true".equalsIgnoreCase(req.query.get("showDeleted"));
    }

    // ----------------------------------------------------------- PROPPATCH

    private Response proppatch(Request req) {
        Resource r = existing(req);
        Element body = parseBody(req);
        if (body == null || !body.name.is(Xml.DAV, "propertyupdate")) {
            throw new HttpError(Response.text(400, "expected DAV:propertyupdate"));
        }
        List<Element> names = new ArrayList<Element>();  // property elements, in request order
        List<Element> values = new ArrayList<Element>(); // the value to set, or null to remove
        for (Element op : body.elements()) {
            boolean set = op.name.is(Xml.DAV, "set");
            if (!set && !op.name.is(Xml.DAV, "remove")) {
                throw new HttpError(Response.text(400, "expected DAV:set or DAV:remove"));
            }
            for (Element prop : op.elements()) {
                if (!prop.name.is(Xml.DAV, "prop")) {
                    throw new HttpError(Response.text(400, "expected DAV:prop"));
                }
                for (Element p : prop.elements()) {
                    names.add(new Element(p.name));
                    values.add(set ? normalizeHrefs(p) : null);
                }
            }
        }
        if (names.isEmpty()) {
            throw new HttpError(Response.text(400, "no property to set or remove"));
        }
        List<Element> failed = new ArrayList<Element>();
        List<Element> notApplied = new ArrayList<Element>();
        StringBuilder reasons = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            Element n = names.get(i);
            String reason = r.checkPatch(n.name, values.get(i));
            if (reason != null) {
                failed.add(n);
                reasons.append(reasons.length() == 0 ? "" : "; ").append(n.name.local).append(": ").append(reason);
            } else {
                notApplied.add(n);
            }
        }
        if (failed.isEmpty()) {
            // PROPPATCH is atomic: all or nothing
            for (int i = 0; i < names.size(); i++) {
                r.patch(names.get(i).name, values.get(i));
            }
            return Response.empty(200);
        }
        Element response = response(r);
        propstat(response, failed, 403, reasons.toString());
        propstat(response, notApplied, 409, "not applied because another property in the request failed");
        return Response.xml(207, new Element(Xml.DAV, "multistatus").add(response));
    }

    /** Copies a property value, storing DAV:href texts decoded (the console sends them unencoded or encoded). */
    private static Element normalizeHrefs(Element e) {
        Element copy = new Element(e.name);
        copy.attributes.putAll(e.attributes);
        boolean href = e.name.is(Xml.DAV, "href");
        for (Object o : e.content) {
            if (o instanceof Element) {
                copy.add(normalizeHrefs((Element) o));
            } else {
                copy.text(href ? Model.decodePercent(((String) o).trim()) : (String) o);
            }
        }
        return copy;
    }

    // ---------------------------------------------------- GET, PUT, MKCOL, DELETE

    private Response get(Request req) {
        Resource r = existing(req);
        if (r.isCollection()) {
            StringBuilder listing = new StringBuilder();
            for (Resource child : members(r, showDeleted(req))) {
                listing.append(child.getName()).append(child.isCollection() ? "/" : "").append("\n");
            }
            return Response.bytes(200, "text/plain; charset=UTF-8", listing.toString().getBytes(StandardCharsets.UTF_8));
        }
        String type = r.getContentType() != null ? r.getContentType() : "application/octet-stream";
        return Response.bytes(200, type, r.getContent());
    }

    private Response put(Request req) {
        Resource existing = model.lookup(req.path);
        if (existing != null) {
            if (existing.isCollection()) {
                throw new HttpError(Response.text(405, "PUT is not allowed on a collection: " + req.path));
            }
            existing.setContent(req.body, req.header("content-type"));
            return Response.empty(201);
        }
        Resource parent = parentForCreation(req.path, "PUT");
        model.create(parent, Model.lastSegment(req.path), Kind.FILE).setContent(req.body, req.header("content-type"));
        return Response.empty(201);
    }

    private Response mkcol(Request req) {
        if (req.body.length > 0) {
            throw new HttpError(Response.text(400, "MKCOL takes no body"));
        }
        if (model.lookup(req.path) != null) {
            throw new HttpError(error(409, Xml.XCM, "name-conflict", "resource already exists: " + req.path));
        }
        Resource parent = parentForCreation(req.path, "MKCOL");
        model.create(parent, Model.lastSegment(req.path), Kind.COLLECTION);
        return Response.empty(201);
    }

    /** The collection a new member at path goes into; 409 if it is missing or no collection, 405 if managed. */
    private Resource parentForCreation(String path, String method) {
        Resource parent = model.lookup(Model.parentPath(path));
        if (parent == null) {
            throw new HttpError(error(409, Xml.XCM, "no-precondition",
                    "parent collection does not exist: " + Model.parentPath(path)));
        }
        if (!parent.isCollection()) {
            throw new HttpError(error(409, Xml.XCM, "no-precondition",
                    "parent is not a collection: " + parent.getPath()));
        }
        if (model.isManaged(parent)) {
            Response r = Response.text(405, method + " is not allowed in " + parent.getPath());
            r.headers.put("Allow", ALLOW);
            throw new HttpError(r);
        }
        return parent;
    }

    private Response delete(Request req) {
        Resource r = existing(req);
        if (model.isFixed(r)) {
            throw new HttpError(error(403, Xml.XCM, "no-precondition", "fixed folder cannot be deleted: " + r.getPath()));
        }
        model.remove(r);
        return Response.empty(200);
    }

    // ------------------------------------------------------------- OPTIONS

    private Response options(Request req) {
        Element body = parseBody(req);
        if (body != null && !body.name.is(Xml.DAV, "options")) {
            throw new HttpError(Response.text(400, "expected DAV:options"));
        }
        Element answer = new Element(Xml.DAV, "options-response");
        if (body != null) {
            for (Element asked : body.elements()) {
                Name n = asked.name;
                if (n.is(Xml.DAV, "workspace-collection-set")) {
                    answer.child(Xml.DAV, n.local).add(Xml.href("/ws"));
                } else if (n.is(Xml.DAV, "activity-collection-set")) {
                    answer.child(Xml.DAV, n.local).add(Xml.href("/act"));
                } else if (n.is(Xml.DAV, "version-history-collection-set")) {
                    answer.child(Xml.DAV, n.local); // no version histories yet
                } else if (n.is(Xml.XCM, "functionality-set")) {
                    Element set = answer.child(Xml.XCM, n.local);
                    for (String f : model.getFunctionalities()) {
                        set.child(Xml.XCM, "functionality").attribute("name", f);
                    }
                }
            }
        }
        Response r = Response.xml(200, answer);
        r.headers.put("DAV", "1");
        r.headers.put("Allow", ALLOW);
        return r;
    }

    // -------------------------------------------------------------- REPORT

    private Response report(Request req) {
        Resource r = existing(req);
        Element body = parseBody(req);
        if (body == null) {
            throw new HttpError(Response.text(400, "REPORT needs a body"));
        }
        if (body.name.is(Xml.DAV, "expand-property")) {
            Element ms = new Element(Xml.DAV, "multistatus");
            for (Resource t : walk(r, depth(req, 0), showDeleted(req))) {
                ms.add(expand(t, body.elements()));
            }
            return Response.xml(207, ms);
        }
        throw new HttpError(Response.text(400, "report not supported by the stand-in: " + body.name));
    }

    /**
     * The response for one resource in an expand-property report: each DAV:property asked for,
     * with href values replaced by nested responses when the request nests properties under it.
     */
    private Element expand(Resource t, List<Element> specs) {
        Element response = response(t);
        List<Element> found = new ArrayList<Element>();
        List<Element> missing = new ArrayList<Element>();
        for (Element spec : specs) {
            if (!spec.name.is(Xml.DAV, "property") || spec.attribute("name") == null) {
                continue;
            }
            String ns = spec.attribute("namespace") != null ? spec.attribute("namespace") : Xml.DAV;
            Name n = new Name(ns, spec.attribute("name"));
            Element value = t.property(n);
            List<Element> nested = spec.elements();
            if (value == null) {
                missing.add(new Element(n));
            } else if (nested.isEmpty() || value.first(Xml.DAV, "href") == null) {
                found.add(value);
            } else {
                Element expanded = new Element(n);
                for (Element href : value.elements()) {
                    if (!href.name.is(Xml.DAV, "href")) {
                        continue;
                    }
                    String path = Model.pathOfHref(href.text());
                    Resource target = path == null ? null : model.lookup(path);
                    if (target == null) {
                        Element notFound = expanded.child(Xml.DAV, "response");
                        notFound.add(new Element(Xml.DAV, "href").text(href.text()));
                        notFound.child(Xml.DAV, "status").text(status(404));
                    } else {
                        expanded.add(expand(target, nested));
                    }
                }
                found.add(expanded);
            }
        }
        propstat(response, found, 200, null);
        propstat(response, missing, 404, null);
        return response;
    }

    // ------------------------------------------------------------- helpers

    private Resource existing(Request req) {
        Resource r = model.lookup(req.path);
        if (r == null) {
            throw new HttpError(Response.text(404, "not found: " + req.path));
        }
        return r;
    }

    private static Element parseBody(Request req) {
        try {
            return Xml.parse(req.body);
        } catch (IllegalArgumentException e) {
            throw new HttpError(Response.text(400, e.getMessage()));
        }
    }

    /** The Depth header: 0, 1, or INFINITY for "infinity" and the console's "infinite". */
    private static int depth(Request req, int absent) {
        String d = req.header("depth");
        if (d == null) {
            return absent;
        }
        if (d.equals("0")) {
            return 0;
        }
        if (d.equals("1")) {
            return 1;
        }
        if (d.equalsIgnoreCase("infinity") || d.equalsIgnoreCase("infinite")) {
            return INFINITY;
        }
        throw new HttpError(Response.text(400, "bad Depth: " + d));
    }

    private static Element response(Resource t) {
        return new Element(Xml.DAV, "response").add(Xml.href(t.getPath()));
    }

    private static void propstat(Element response, List<Element> props, int status, String description) {
        if (props.isEmpty()) {
            return;
        }
        Element propstat = response.child(Xml.DAV, "propstat");
        Element prop = propstat.child(Xml.DAV, "prop");
        for (Element p : props) {
            prop.add(p);
        }
        propstat.child(Xml.DAV, "status").text(status(status));
        if (description != null) {
            propstat.child(Xml.DAV, "responsedescription").text(description);
        }
    }

    private static String status(int code) {
        return "HTTP/1.1 " + code + " " + DtrStandIn.reason(code);
    }

    /** A 403/409/412 body: DAV:error naming the precondition first, then the message. */
    static Response error(int status, String ns, String precondition, String message) {
        Element e = new Element(Xml.DAV, "error");
        e.child(ns, precondition);
        e.child(Xml.DAV, "responsedescription").text(message);
        return Response.xml(status, e);
    }
}
