package com.sap.dtr.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sap.dtr.standin.Dav.HttpError;
import com.sap.dtr.standin.DtrStandIn.Request;
import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Propagation.PropList;
import com.sap.dtr.standin.Resource.Kind;
import com.sap.dtr.standin.Versioning.Activity;
import com.sap.dtr.standin.Versioning.Entity;
import com.sap.dtr.standin.Versioning.Vcr;
import com.sap.dtr.standin.Versioning.Version;
import com.sap.dtr.standin.Xml.Element;
import com.sap.dtr.standin.Xml.Name;

/**
 * Moving version sets between repositories (dtr-wire.md §2, §6): EXPORT writes a closed
 * activity or propagation list to an {@link ExportFile}; IMPORT recreates it at its path with
 * its versions (a version the repository has already is kept), and the workspaces it names
 * that the repository does not have become known workspaces /knownws/&lt;oid&gt;. An export
 * larger than {@link #SEGMENT} bytes is answered by a Location /wp/&lt;id&gt; whose members are
 * its segments in order; a segmented import puts its segments into the members of
 * /wp/&lt;version set GUID&gt;. Also dispatches the version set group methods to {@link Groups}.
 */
final class Transfer {

    static final List<String> METHODS = Arrays.asList("EXPORT", "IMPORT", "MKVSGROUP", "POPULATEVSGROUP");
    static final Name OWNER_REPOSITORYID = Name.xcm("workspace-owner-repositoryid");
    /** The size of an export's segments, for clients that handle segments. */
    static final int SEGMENT = 64 * 1024;

    /** A workspace of another repository that imported versions or version sets belong to. */
    static final class KnownWorkspace extends Vcr {
        final String repository;

        KnownWorkspace(String oid, String repository) {
            super(null, oid);
            this.repository = repository;
        }

        boolean isCollection() {
            return false;
        }

        boolean isDeleted() {
            return false;
        }

        boolean hasContent() {
            return false;
        }

        void properties(Map<Name, Element> p) {
            Resource.put(p, Versioning.OID, oid);
            Resource.put(p, Versioning.RESOURCEID, oid);
            Resource.put(p, Versioning.PATH, node.getPath());
            Resource.put(p, OWNER_REPOSITORYID, repository);
        }
    }

    private final Dav dav;
    private final Model model;
    private final Groups groups;

    Transfer(Dav dav, Model model) {
        this.dav = dav;
        this.model = model;
        this.groups = new Groups(dav, model);
    }

    Response handle(Request req) {
        if (req.method.endsWith("VSGROUP")) {
            return groups.handle(req);
        }
        return req.method.equals("EXPORT") ? export(req) : importFile(req);
    }

    // --------------------------------------------------------------- EXPORT

    private Response export(Request req) {
        Resource set = dav.existing(req);
        Element body = Library.sent(req) && req.body.length == 0 ? Library.export(req) : Dav.body(req, Xml.XCM, "export");
        List<Resource> versions = Propagation.versionSet(set);
        if (versions == null || set.getKind() == Kind.BASELINE || !"closed".equals(set.getProperty(Xml.XCM, "version-set-state"))) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "EXPORT needs a closed activity or propagation list: " + set));
        }
        Map<String, String> substitutions = new HashMap<String, String>();
        Element entries = body.first(Xml.XCM, "substitutions");
        for (Element e : entries == null ? new ArrayList<Element>() : entries.elements()) {
            substitutions.put(e.attribute("name"), e.text().trim());
        }
        byte[] file;
        try {
            file = new ExportFile(model, substitutions).write(set, versions);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (body.first(Xml.XCM, "handles-segments") == null || file.length <= SEGMENT) {
            return Response.bytes(200, "application/octet-stream", file);
        }
        Resource area = model.create(model.lookup("/wp"), Model.newId(), Kind.COLLECTION);
        for (int i = 0; i * SEGMENT < file.length; i++) {
            segment(area, i).setContent(Arrays.copyOfRange(file, i * SEGMENT, Math.min(file.length, (i + 1) * SEGMENT)), null);
        }
        Response r = Response.empty(200);
        r.headers.put("Location", Model.hrefFor(area.getPath()));
        if (Library.sent(req)) {
            r.headers.put("working-propagatable-id", area.getName());
        }
        return r;
    }

    /** The i-th segment of an area (from 0), named so that its members are listed in order. */
    private Resource segment(Resource area, int i) {
        return model.create(area, String.format("%06d", i + 1), Kind.FILE);
    }

    // --------------------------------------------------------------- IMPORT

    /** IMPORT of a file, or the start or completion of a segmented import. */
    private Response importFile(Request req) {
        String mode = req.header("segmented-import");
        if (mode == null) {
            return imported(req.body);
        }
        String id = req.header("segment-versionset-id");
        if (id == null || !id.matches("[0-9A-Fa-f-]{36}")) {
            throw new HttpError(Response.text(400, "segment-versionset-id must be a GUID"));
        }
        Resource area = model.lookup("/wp/" + id);
        if (mode.equals("segmented-import-start")) {
            if (area != null) {
                model.remove(area);
            }
            area = model.create(model.lookup("/wp"), id, Kind.COLLECTION);
            for (int i = 0; i < number(req, "segment-count"); i++) {
                segment(area, i);
            }
            return answer(area);
        } else if (!mode.equals("segmented-import-complete")) {
            throw new HttpError(Response.text(400, "unknown segmented-import: " + mode));
        } else if (area == null) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "no segmented import of " + id + " has been started"));
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        for (Resource segment : area.getChildren()) {
            byte[] bytes = segment.getContent();
            file.write(bytes, 0, bytes.length);
        }
        if (file.size() != number(req, "segments-length")) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "the segments hold " + file.size() + " bytes, not "
                    + req.header("segments-length")));
        }
        model.remove(area);
        return imported(file.toByteArray());
    }

    /** Imports an export file: the version set it holds, or 409 if it is none or its path is taken by another. */
    private Response imported(byte[] file) {
        byte[] data = ExportFile.data(file);
        Element header = data == null ? null : ExportFile.header(data);
        if (header == null) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "not an export file of the stand-in, or a damaged one"));
        }
        Element vs = header.first("", "versionSet");
        String path = Model.normalize(vs.attribute("path"));
        Resource set = model.lookup(path);
        if (set != null) {
            if (set.entity != null && set.entity.id.equals(vs.attribute("resourceid"))) {
                return answer(set); // imported before
            }
            throw new HttpError(Dav.error(409, Xml.XCM, "name-conflict", "resource already exists: " + path));
        }
        boolean activity = vs.attribute("type").equals("ACTIVITY");
        if (!Model.parentPath(path).equals(activity ? "/act" : "/prop")) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "not an activity or propagation list: " + path));
        }
        Map<String, Resource> workspaces = new LinkedHashMap<String, Resource>();
        for (Element w : header.elements()) {
            if (w.name.local.equals("workspace")) {
                workspaces.put(w.attribute("oid"), workspace(w.attribute("oid"), w.attribute("repository")));
            }
        }
        Resource base = workspaces.get(vs.attribute("workspace"));
        Entity e;
        if (activity) {
            Activity a = new Activity(vs.attribute("creator"));
            a.ws = base;
            a.open = false;
            a.isn = Integer.parseInt(vs.attribute("isn"));
            e = a;
        } else {
            PropList l = new PropList(base, vs.attribute("creator"));
            l.open = false;
            l.from = Integer.parseInt(vs.attribute("from"));
            l.to = Integer.parseInt(vs.attribute("to"));
            l.materialized = vs.attribute("materialized").equals("T");
            e = l;
        }
        e.id = vs.attribute("resourceid");
        set = Versioning.attach(model.create(model.lookup(Model.parentPath(path)), Model.lastSegment(path),
                activity ? Kind.ACTIVITY : Kind.PROPAGATION_LIST), e).node;
        for (Element v : header.elements()) {
            if (v.name.local.equals("version")) {
                Propagation.versions(set).add(version(v, workspaces, ExportFile.content(data, v)));
            }
        }
        return answer(set);
    }

    /** The version a version element of the header names: the repository's, or a new one with the content. */
    private Resource version(Element v, Map<String, Resource> workspaces, byte[] content) {
        String oid = v.attribute("oid");
        Resource history = model.lookup("/vh/" + oid);
        history = history != null ? history : model.create(model.lookup("/vh"), oid, Kind.COLLECTION);
        if (history.getChild(v.attribute("id")) != null) {
            return history.getChild(v.attribute("id"));
        }
        List<Resource> preds = new ArrayList<Resource>();
        for (String p : v.attribute("preds").split(" ")) {
            if (history.getChild(p) != null) {
                preds.add(history.getChild(p));
            }
        }
        Resource act = v.attribute("activity").length() == 0 ? null : model.lookup(v.attribute("activity"));
        act = act != null && act.entity != null && act.entity.id.equals(v.attribute("activityId")) ? act : null;
        Version version = new Version(workspaces.get(v.attribute("workspace")), oid, v.attribute("path"),
                v.attribute("collection").equals("T"), v.attribute("deleted").equals("T"), preds, act, v.attribute("creator"),
                Integer.parseInt(v.attribute("seq")));
        version.fusion = v.attribute("fusion").equals("T");
        version.id = v.attribute("id");
        Resource node = Versioning.attach(model.create(history, version.id, Kind.VERSION), version).node;
        node.setContent(content, v.attribute("type"));
        return node;
    }

    /** The workspace with the oid: this repository's, or the known workspace of another's. */
    private Resource workspace(String oid, String repository) {
        Resource local = Versioning.vcr(model, oid + "_" + oid);
        Resource known = model.lookup("/knownws/" + oid);
        return local != null ? local : known != null ? known
                : Versioning.attach(model.create(model.lookup("/knownws"), oid, Kind.WORKSPACE), new KnownWorkspace(oid, repository)).node;
    }

    /** The 207 of IMPORT: the imported version set or the area for the segments first. */
    private static Response answer(Resource r) {
        return Response.xml(207, new Element(Xml.DAV, "multistatus").add(Dav.propResponse(r, Arrays.asList(Resource.RESOURCE_TYPE))));
    }

    private static long number(Request req, String header) {
        try {
            return Long.parseLong(req.header(header).trim());
        } catch (RuntimeException e) {
            throw new HttpError(Response.text(400, header + " must be a number"));
        }
    }
}
