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

    static final String ALLOW = "OPTIONS, PROPFIND, PROPPATCH, GET, PUT, MKCOL, DELETE, REPORT, "
            + "MKWORKSPACE, MKACTIVITY, CHECKOUT, CHECKIN, REVERT, DISCARD, MACRO, HEAD, UNCHECKOUT, UNDELETE, "
            + "SEARCH, ADMINOPERATION, POST, INTEGRATE, MKPROPAGATIONLIST, POPULATEPROPLIST, MKBASELINE, MKFUSION, "
            + "EXPORT, IMPORT, MKVSGROUP, POPULATEVSGROUP";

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
    private final Versioning versioning;
    private final Library library;
    private final Admin admin;
    private final PropagationDav propagation;
    private final Transfer transfer;

    Dav(Model model) {
        this.model = model;
        this.versioning = new Versioning(model);
        this.library = new Library(model, versioning);
        this.admin = new Admin(this, model);
        this.propagation = new PropagationDav(this, model, versioning);
        this.transfer = new Transfer(this, model);
    }

    Response handle(Request req) {
        try {
            return dispatch(req);
        } finally {
            versioning.refreshCollisions();
        }
    }

    private Response dispatch(Request req) {
        String m = req.method;
        if (m.equals("PROPFIND")) {
            return propfind(req);
        } else if (m.equals("PROPPATCH")) {
            return proppatch(req);
        } else if (m.equals("GET")) {
            return get(req);
        } else if (m.equals("HEAD")) {
            return get(req); // DtrStandIn sends only its headers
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
        } else if (m.equals("MKWORKSPACE")) {
            return mkworkspace(req);
        } else if (m.equals("MKACTIVITY")) {
            return mkactivity(req);
        } else if (m.equals("CHECKOUT")) {
            return checkout(req);
        } else if (m.equals("CHECKIN")) {
            return checkin(req);
        } else if (m.equals("REVERT")) {
            return revert(req);
        } else if (m.equals("DISCARD")) {
            return discard(req);
        } else if (m.equals("UNCHECKOUT") && existing(req).getKind() == Kind.WORKING_RESOURCE) {
            return revert(req);
        } else if (m.equals("UNDELETE")) {
            return library.undelete(req, openActivity(body(req, Xml.DAV, "checkout"), Xml.DAV, "activity-set"));
        } else if (m.equals("ADMINOPERATION")) {
            return admin.operation(req, body(req, Xml.XCM, "admin"));
        } else if (m.equals("MACRO")) {
            return new Macro(this).handle(req);
        } else if (m.equals("SEARCH")) {
            return Sql.search(model, parseBody(req));
        } else if (m.equals("POST")) {
            return admin.post(req);
        } else if (PropagationDav.METHODS.contains(m)) {
            return propagation.handle(req);
        } else if (Transfer.METHODS.contains(m)) {
            return transfer.handle(req);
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
                names = names(prop);
            } else {
                propname = body.first(Xml.DAV, "propname") != null;
            }
        }
        Element ms = new Element(Xml.DAV, "multistatus");
        for (Resource t : walk(r, depth, showDeleted(req))) {
            Element response = response(t);
            if (names != null) {
                response = propResponse(t, names);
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

    /** The response with the named properties of t: 200 with their values, 404 for those t has not. */
    static Element propResponse(Resource t, List<Name> names) {
        Element response = response(t);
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
        return response;
    }

    static List<Name> names(Element prop) {
        List<Name> names = new ArrayList<Name>();
        for (Element e : prop.elements()) {
            names.add(e.name);
        }
        return names;
    }

    /** The resource and its members down to depth (0, 1 or INFINITY), the resource first, members by name. */
    List<Resource> walk(Resource r, int depth, boolean showDeleted) {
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

    /** The members listed for a collection; deleted VCRs only with ?showDeleted=true. */
    private List<Resource> members(Resource r, boolean showDeleted) {
        List<Resource> members = new ArrayList<Resource>();
        for (Resource child : r.getChildren()) {
            if (showDeleted || !hidden(child)) {
                members.add(child);
            }
        }
        return members;
    }

    private static boolean hidden(Resource r) {
        return r.getKind() == Kind.VCR && r.entity.isDeleted();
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
        if (Admin.serves(req.path)) {
            return admin.get(req);
        }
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
        Resource r = model.lookup(req.path);
        Resource parent = workingFolder(req.path);
        if (parent != null) {
            r = versioning.write(parent, Model.lastSegment(req.path), false);
        } else if (r == null) {
            r = model.create(parentForCreation(req.path, "PUT"), Model.lastSegment(req.path), Kind.FILE);
        } else if (r.isCollection() || r.getKind() != Kind.FILE && r.getKind() != Kind.WORKING_RESOURCE) {
            throw new HttpError(Response.text(405, "PUT is not allowed on " + r + (r.getKind() == Kind.VCR
                    ? "; check it out first" : "")));
        }
        r.setContent(req.body, req.header("content-type"));
        return Response.empty(201);
    }

    /** The checked-out folder the path is a member of, or null. */
    Resource workingFolder(String path) {
        return versioning.workingFolder(Model.parentPath(path));
    }

    private Response mkcol(Request req) {
        if (req.body.length > 0) {
            throw new HttpError(Response.text(400, "MKCOL takes no body"));
        }
        if (workingFolder(req.path) != null) {
            versioning.write(workingFolder(req.path), Model.lastSegment(req.path), true);
            return Response.empty(201);
        }
        if (model.lookup(req.path) != null) {
            throw new HttpError(error(409, Xml.XCM, "name-conflict", "resource already exists: " + req.path));
        }
        if (library.autoVersions(req)) {
            return library.autoVersion(model.lookup(Model.parentPath(req.path)), Model.lastSegment(req.path), req.user);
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
        if (model.isManaged(parent) || parent.entity != null) {
            Response r = Response.text(405, method + " is not allowed in " + parent
                    + (parent.entity != null ? "; check it out first" : ""));
            r.headers.put("Allow", ALLOW);
            throw new HttpError(r);
        }
        return parent;
    }

    private Response delete(Request req) {
        if (workingFolder(req.path) != null) {
            versioning.delete(workingFolder(req.path), Model.lastSegment(req.path));
            return Response.empty(200);
        }
        Resource r = existing(req);
        if (model.isFixed(r)) {
            throw new HttpError(error(403, Xml.XCM, "no-precondition", "fixed folder cannot be deleted: " + r.getPath()));
        }
        if (r.getKind() == Kind.WORKING_RESOURCE) {
            versioning.uncheckout(r);
            return Response.empty(200);
        } else if (r.getKind() == Kind.ACTIVITY) {
            if (!((Versioning.Activity) r.entity).open) {
                throw new HttpError(error(409, Xml.XCM, "no-precondition", "a checked-in activity cannot be deleted"));
            }
            versioning.revert(r);
        } else if (r.getKind() == Kind.WORKSPACE) {
            for (Resource act : model.lookup("/act").getChildren()) {
                Versioning.Activity a = (Versioning.Activity) act.entity;
                if (a.open && a.ws == r) {
                    throw new HttpError(error(409, Xml.XCM, "no-precondition", "the workspace has open activities, e.g. " + act.getPath()));
                }
            }
        } else if (r.getKind() == Kind.VERSIONSET_GROUP_ELEMENT) {
            Groups.open(r.getParent());
        } else if (!model.find(r, Kind.WORKSPACE).isEmpty()) {
            throw new HttpError(error(409, Xml.XCM, "no-precondition", "the folder holds the workspace "
                    + model.find(r, Kind.WORKSPACE).get(0).getPath()));
        } else if (r.entity != null || model.isManaged(r) && r.getParent() != model.lookup("/vh")) {
            // a version history may be deleted, though its versions stay in use (checkDB finds that)
            Response e = Response.text(405, "DELETE is not allowed on " + r);
            e.headers.put("Allow", ALLOW);
            throw new HttpError(e);
        }
        admin.log(r, "DELETE", req.user, null);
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
                    answer.child(Xml.DAV, n.local).add(Xml.href("/vh"));
                } else if (n.is(Xml.XCM, "propagation-list-collection")) {
                    answer.child(Xml.XCM, n.local).add(Xml.href("/prop"));
                } else if (n.is(Xml.XCM, "functionality-set")) {
                    Element set = answer.child(Xml.XCM, n.local);
                    List<String> asks = new ArrayList<String>(); // the library may name the ones it asks for
                    for (Element f : asked.elements()) {
                        asks.add(f.attribute("name"));
                    }
                    for (String f : model.getFunctionalities()) {
                        if (asks.isEmpty() || asks.contains(f)) {
                            set.child(Xml.XCM, "functionality").attribute("name", f);
                        }
                    }
                }
            }
        }
        Response r = Response.xml(200, answer);
        r.headers.put("DAV", "1");
        r.headers.put("DASL", "<" + Sql.GRAMMAR + ">"); // the SEARCH grammar Sql answers
        r.headers.put("Allow", ALLOW);
        return r;
    }

    // ------------------------------------------------------------ versioning

    private Response mkworkspace(Request req) {
        Resource parent = model.lookup(Model.parentPath(req.path));
        if (model.lookup(req.path) != null) {
            throw new HttpError(error(409, Xml.XCM, "name-conflict", "resource already exists: " + req.path));
        }
        if (parent == null || parent.getKind() != Kind.COLLECTION || model.isManaged(parent)
                || !"T".equals(parent.getProperty(Xml.XCM, "workspace-enabled"))) {
            throw new HttpError(error(409, Xml.XCM, "no-precondition",
                    "not a plain folder with XCM:workspace-enabled=T: " + Model.parentPath(req.path)));
        }
        versioning.createWorkspace(parent, Model.lastSegment(req.path), req.user);
        return Response.empty(201);
    }

    private Response mkactivity(Request req) {
        if (!Model.parentPath(req.path).equals("/act")) {
            throw new HttpError(error(409, Xml.XCM, "no-precondition", "activities are created in /act"));
        }
        if (model.lookup(req.path) != null) {
            throw new HttpError(error(409, Xml.XCM, "name-conflict", "resource already exists: " + req.path));
        }
        versioning.createActivity(model.lookup("/act"), Model.lastSegment(req.path), req.user);
        return Response.empty(Library.created(req, 200));
    }

    private Response checkout(Request req) {
        Resource vcr = existing(req);
        if (!(vcr.entity instanceof Versioning.Vcr)) {
            throw new HttpError(Response.text(405, "not version-controlled: " + vcr));
        }
        Element body = body(req, Xml.DAV, "checkout");
        Resource version = body.first(Xml.XCM, "checked-out") == null ? null : target(body, Xml.XCM, "checked-out");
        Resource wr = versioning.checkout(vcr, openActivity(body, Xml.DAV, "activity-set"), version);
        Response r = Response.empty(Library.created(req, 200));
        r.headers.put("Location", Model.hrefFor(wr.getPath()));
        return r;
    }

    private Response checkin(Request req) {
        Resource act = existing(req);
        if (act.getKind() != Kind.ACTIVITY || !((Versioning.Activity) act.entity).open) {
            throw new HttpError(error(409, Xml.XCM, "no-precondition", "not an open activity: " + act));
        }
        List<Resource> collisions = versioning.checkin(act, req.user);
        if (collisions.isEmpty()) {
            return Library.sent(req) ? Library.checkedIn(((Versioning.Activity) act.entity).versions) : Response.empty(201);
        }
        Element ms = new Element(Xml.DAV, "multistatus");
        for (Resource c : collisions) {
            Versioning.Collision e = (Versioning.Collision) c.entity;
            Element collision = ms.child(Xml.XCM, "collision").add(Xml.href(e.colliding.getPath()));
            collision.child(Xml.XCM, "workspace-version").add(Xml.href(e.active.getPath()));
            collision.child(Xml.XCM, "vcr").add(Xml.href(e.vcr.getPath()));
            collision.child(Xml.XCM, "collision-type").text(e.type);
        }
        return Response.xml(207, ms);
    }

    private Response revert(Request req) {
        Resource r = existing(req);
        if (r.getKind() == Kind.ACTIVITY) {
            versioning.revert(r);
        } else if (r.getKind() == Kind.WORKING_RESOURCE && r.getParent().getKind() != Kind.WORKING_RESOURCE) {
            versioning.uncheckout(r);
        } else {
            throw new HttpError(Response.text(405, "REVERT needs an activity or a working resource: " + r));
        }
        return Response.empty(200);
    }

    private Response discard(Request req) {
        Resource version = existing(req);
        Element body = body(req, Xml.XCM, "discard");
        Resource target = target(body, Xml.XCM, "discard-target");
        Resource act = target(body, Xml.DAV, "activity-set");
        boolean undo = body.first(Xml.XCM, "undo-discard") != null;
        Resource ws = undo ? null : target(body, Xml.XCM, "target-workspace");
        if (act.getKind() != Kind.ACTIVITY || !undo && ws.getKind() != Kind.WORKSPACE) {
            throw new HttpError(error(409, Xml.XCM, "no-precondition", "not an activity and a workspace"));
        }
        versioning.discard(version, target, ws, act, undo);
        return Response.empty(204);
    }

    /** The request body, which must be the given element. */
    static Element body(Request req, String ns, String local) {
        Element body = parseBody(req);
        if (body == null || !body.name.is(ns, local)) {
            throw new HttpError(Response.text(400, "expected " + ns + local));
        }
        return body;
    }

    /** The resource named by the DAV:href in the given child of e; 409 if it is missing. */
    Resource target(Element e, String ns, String local) {
        Element child = e.first(ns, local);
        Element href = child == null ? null : child.first(Xml.DAV, "href");
        String path = href == null ? null : Model.pathOfHref(href.text());
        Resource r = path == null ? null : model.lookup(path);
        if (r == null) {
            throw new HttpError(error(409, Xml.XCM, "no-precondition", "no resource given in " + local
                    + (href == null ? "" : ": " + href.text())));
        }
        return r;
    }

    private Resource openActivity(Element e, String ns, String local) {
        Resource act = target(e, ns, local);
        if (act.getKind() != Kind.ACTIVITY || !((Versioning.Activity) act.entity).open) {
            throw new HttpError(error(409, Xml.XCM, "no-precondition", "not an open activity: " + act));
        }
        return act;
    }

    // -------------------------------------------------------------- REPORT

    private Response report(Request req) {
        Resource r = existing(req);
        Element body = parseBody(req);
        if (body == null) {
            throw new HttpError(Response.text(400, "REPORT needs a body"));
        }
        if (ListCollection.isConsoleRequest(req, body)) {
            return new ListCollection(model).report(body);
        }
        if (body.name.is(Xml.DAV, "expand-property")) {
            Element ms = new Element(Xml.DAV, "multistatus");
            for (Resource t : walk(r, depth(req, 0), showDeleted(req))) {
                ms.add(expand(t, body.elements()));
            }
            return Response.xml(207, ms);
        }
        if (body.name.is(Xml.XCM, "list-collection") && Library.sent(req)) {
            return new Streams(this, model).listCollection(req, r, body);
        } else if (body.name.is(Xml.XCM, "list-active-versions")) {
            return new Streams(this, model).activeVersions(r, body);
        }
        Element select = body.first(Xml.XCM, "select");
        Element where = body.first(Xml.XCM, "where");
        Element ms = new Element(Xml.DAV, "multistatus");
        String q = body.name.ns.equals(Xml.XCM) ? body.name.local : "";
        List<Resource> found = queried(q, where);
        if (found != null) {
            for (Resource t : found) {
                if (matches(t, where)) {
                    ms.add(select == null ? response(t) : select.first(Xml.DAV, "prop") != null
                            ? propResponse(t, names(select.first(Xml.DAV, "prop"))) : expand(t, select.elements()));
                }
            }
            return Response.xml(207, ms);
        } else if (q.equals("activity-intersection-report")) {
            return propagation.intersection(body);
        }
        Response other = new Reports(this, model).answer(r, body);
        if (other == null) {
            throw new HttpError(Response.text(400, "report not supported by the stand-in: " + body.name));
        }
        return other;
    }

    /**
     * The resources a query (an XCM report name) looks through, or null if it is none: the
     * workspaces, the activities (with propagation lists if asked), collisions, integrations by
     * ISN, or version set groups.
     */
    private List<Resource> queried(String q, Element where) {
        boolean lists = where != null && (where.first(Xml.XCM, "include-propagation-lists") != null
                || where.first(Xml.XCM, "propagation-lists-only") != null);
        List<Resource> found = new ArrayList<Resource>();
        if (q.equals("workspace-query")) {
            return model.find(model.lookup("/ws"), Kind.WORKSPACE);
        } else if (q.equals("integration-report")) {
            for (Versioning.Integration i : new Propagation(model).integrations(null)) {
                found.add(i.node);
            }
            return found;
        } else if (q.equals("activity-query")) {
            found.addAll(model.lookup("/act").getChildren());
            found.addAll(lists ? model.lookup("/prop").getChildren() : new ArrayList<Resource>());
            return found;
        }
        String folder = q.equals("collision-query") ? "/collision" : q.equals("versionsetgroup-query") ? "/vsgroup" : null;
        return folder == null ? null : model.lookup(folder).getChildren();
    }

    /**
     * Whether r meets the conditions of a workspace, activity, collision, integration or version
     * set group query (group specs and the base version set in Groups); the conditions that only
     * integrations have (dates, folders, ...) are in PropagationDav.reported, and those on
     * creation workspaces are not checked.
     */
    private static boolean matches(Resource r, Element where) {
        for (Element c : where == null ? new ArrayList<Element>() : where.elements()) {
            String n = c.name.local;
            String text = c.text().trim();
            Element isn = r.property(Versioning.ISN);
            boolean ok = (!n.equals("group-specs") || Groups.specs(r, c))
                    && (!n.matches("workspace(-set)?") || Groups.workspace(r) != null
                            && hrefPaths(c).contains(hrefPaths(Groups.workspace(r)).get(0)))
                    && (!n.equals("user") || text.equals(value(r, Versioning.CREATOR_DISPLAYNAME))
                            || text.equals(value(r, Versioning.ORIGINATOR)))
                    && (!n.equals("name-prefix") || r.getName().startsWith(text))
                    && (!n.equals("opened-activities-only") || "open".equals(value(r, Versioning.VERSION_SET_STATE)))
                    && (!n.equals("closed-activities-only") || "closed".equals(value(r, Versioning.VERSION_SET_STATE)))
                    && (!n.equals("collision-state") || text.equals(value(r, Versioning.COLLISION_STATE)))
                    && (!n.equals("collision-type") || text.equals(value(r, Versioning.COLLISION_TYPE)))
                    && (!n.equals("isn") || text.equals(value(r, Versioning.ISN)))
                    && (!n.equals("isn-set") || Reports.texts(c).contains(value(r, Versioning.ISN)))
                    && (!n.equals("activity-set") || hrefPaths(c).contains(r.getPath())
                            || r.property(Versioning.SOURCE_VSET) != null
                            && hrefPaths(c).containsAll(hrefPaths(r.property(Versioning.SOURCE_VSET))))
                    && (!n.equals("non-empty-activities-only") || !hrefPaths(r.property(Versioning.ACTIVITY_VERSION_SET)).isEmpty())
                    && (!n.equals("isn-range") || isn != null && inRange(Integer.parseInt(isn.text()), c))
                    && (!n.equals("propagation-lists-only") || versionSetPath(r).startsWith("/prop/"))
                    && (!n.equals("activities-only") || versionSetPath(r).startsWith("/act/"))
                    && (!(r.entity instanceof Versioning.Integration) || PropagationDav.reported((Versioning.Integration) r.entity, c));
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** The path of r, or of the version set an integration integrated. */
    private static String versionSetPath(Resource r) {
        return r.entity instanceof Versioning.Integration ? ((Versioning.Integration) r.entity).source.getPath() : r.getPath();
    }

    private static String value(Resource r, Name n) {
        Element e = r.property(n);
        return e == null ? null : e.text();
    }

    /** The repository paths of the DAV:href children of e (none if e is null). */
    static List<String> hrefPaths(Element e) {
        List<String> paths = new ArrayList<String>();
        for (Element href : e == null ? new ArrayList<Element>() : e.elements()) {
            paths.add(Model.pathOfHref(href.text()));
        }
        return paths;
    }

    static boolean inRange(int n, Element range) {
        Element from = range.first(Xml.XCM, "from");
        Element to = range.first(Xml.XCM, "to");
        return (from == null || n >= Integer.parseInt(from.text().trim())) && (to == null || n <= Integer.parseInt(to.text().trim()));
    }

    /**
     * The response for one resource in an expand-property report: each DAV:property asked for,
     * with href values replaced by nested responses when the request nests properties under it.
     */
    Element expand(Resource t, List<Element> specs) {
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

    Resource existing(Request req) {
        Resource r = model.lookup(req.path);
        if (r == null || hidden(r) && !showDeleted(req) && !req.path.startsWith("/vcr/")) {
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
    static int depth(Request req, int absent) {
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

    static Element response(Resource t) {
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

    static String status(int code) {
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
