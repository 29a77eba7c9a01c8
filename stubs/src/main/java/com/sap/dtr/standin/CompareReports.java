package com.sap.dtr.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import com.sap.dtr.standin.Dav.HttpError;
import com.sap.dtr.standin.DtrStandIn.Request;
import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Resource.Kind;
import com.sap.dtr.standin.Xml.Element;

/**
 * The comparison reports under /system-tools/reports (dtr-wire.md §3.4), computed from two
 * version sets. A workspace holds the active versions of its VCRs (its root folder left out);
 * any other version set the versions of its DAV:activity-version-set. Objects are matched by
 * object id; a version deleted on both sides is no difference. WorkspaceComparison lists the
 * integrations of each workspace whose source the other workspace has not integrated.
 * A baseline, which has no DAV:activity-version-set, holds the versions of its XCM:version-set.
 */
final class CompareReports {

    private final Model model;

    CompareReports(Model model) {
        this.model = model;
    }

    Response get(String report, Request req) {
        String folder = req.query.get("folderPath");
        if (report.equals("VersionSetComparison")) {
            return versionSets(req.query.get("leftVersionSet"), req.query.get("rightVersionSet"), folder);
        } else if (report.equals("WorkspaceComparison")) {
            return workspaces(req.query.get("leftWsp"), req.query.get("rightWsp"), folder);
        }
        throw new HttpError(Response.text(404, "no such report: " + report));
    }

    private Response versionSets(String left, String right, String folder) {
        Map<String, Resource> l = contents(versionSet(left));
        Map<String, Resource> r = contents(versionSet(right));
        if (l == null || r == null) {
            return error("not a version set: " + (l == null ? left : right));
        }
        Element root = new Element(Xml.XCM, "versionset-comparison");
        root.child(Xml.XCM, "versionset1").text(left);
        root.child(Xml.XCM, "versionset2").text(right);
        Element leftOnly = root.child(Xml.XCM, "present-in-versionset1-only");
        Element rightOnly = root.child(Xml.XCM, "present-in-versionset2-only");
        Element both = root.child(Xml.XCM, "present-in-both-different");
        TreeSet<String> oids = new TreeSet<String>(l.keySet());
        oids.addAll(r.keySet());
        for (String oid : oids) {
            Resource a = l.get(oid);
            Resource b = r.get(oid);
            Versioning.Version v = (Versioning.Version) (a != null ? a : b).entity;
            if (a == b || a != null && b != null && a.entity.isDeleted() && b.entity.isDeleted()
                    || folder != null && !below(v.path, folder)) {
                continue;
            }
            Element diff = (a == null ? rightOnly : b == null ? leftOnly : both).child(Xml.XCM, "diff");
            diff.child(Xml.XCM, "xcm-path").text(v.path);
            diff.child(Xml.XCM, "object-id").text(oid);
            side(diff, "left", a);
            side(diff, "right", b);
        }
        return Response.xml(200, root);
    }

    private static void side(Element diff, String name, Resource version) {
        if (version != null) {
            Element e = diff.child(Xml.XCM, name).attribute("type", "version")
                    .attribute("resource-type", version.isCollection() ? "COLLECTION" : "FILE");
            e.add(Xml.href(version.getPath()));
            if (version.entity.isDeleted()) {
                e.child(Xml.XCM, "deleted");
            }
        }
    }

    private static boolean below(String path, String folder) {
        String f = Model.normalize(folder);
        return f != null && (f.equals("/") || path.equals(f) || path.startsWith(f + "/"));
    }

    /** The resource an href-like parameter (/dtr/... or /...) names, or null. */
    private Resource versionSet(String param) {
        if (param == null) {
            return null;
        }
        String path = Model.pathOfHref(param);
        return model.lookup(path != null ? path : param);
    }

    /** The versions of a version set by object id, or null if it is none. */
    Map<String, Resource> contents(Resource vs) {
        Map<String, Resource> versions = new TreeMap<String, Resource>();
        if (vs != null && vs.getKind() == Kind.WORKSPACE) {
            for (Resource vcr : model.find(vs, Kind.VCR)) {
                versions.put(((Versioning.Vcr) vcr.entity).oid, ((Versioning.Vcr) vcr.entity).version);
            }
            return versions;
        }
        Element set = vs == null ? null : vs.property(Versioning.ACTIVITY_VERSION_SET);
        set = set != null || vs == null ? set : vs.property(Versioning.VERSION_SET);
        if (set == null) {
            return null;
        }
        for (Element href : set.elements()) {
            Resource v = model.lookup(Model.pathOfHref(href.text()));
            if (v != null) {
                versions.put(((Versioning.Version) v.entity).oid, v);
            }
        }
        return versions;
    }

    private Response workspaces(String left, String right, String folder) {
        Resource l = versionSet(left);
        Resource r = versionSet(right);
        if (l == null || l.getKind() != Kind.WORKSPACE || r == null || r.getKind() != Kind.WORKSPACE) {
            return error("not a workspace: " + (l == null || l.getKind() != Kind.WORKSPACE ? left : right));
        }
        Element root = new Element(Xml.XCM, "workspace-comparison");
        root.child(Xml.XCM, "wsp1").text(left);
        root.child(Xml.XCM, "wsp2").text(right);
        integrations(root, "left-integration", l, r, folder);
        integrations(root, "right-integration", r, l, folder);
        return Response.xml(200, root);
    }

    /** Adds the integrations of ws whose source other has not integrated (and that change the folder, if given). */
    private void integrations(Element root, String name, Resource ws, Resource other, String folder) {
        List<Resource> sources = new ArrayList<Resource>();
        for (Resource i : integrationsOf(other)) {
            sources.add(((Versioning.Integration) i.entity).source);
        }
        for (Resource i : integrationsOf(ws)) {
            Versioning.Integration e = (Versioning.Integration) i.entity;
            if (sources.contains(e.source) || folder != null && !changes(e.source, folder)) {
                continue;
            }
            Element diff = root.child(Xml.XCM, name).add(Xml.href(i.getPath()));
            diff.child(Xml.XCM, "source-vset").text(Model.hrefFor(e.source.getPath()));
            diff.child(Xml.XCM, "source-vset-displayname").text(e.source.getName());
            diff.child(Xml.XCM, "source-vset-owner").text(e.source.getProperty(Xml.DAV, "owner"));
            diff.child(Xml.XCM, "isn").text(Integer.toString(e.isn));
            diff.child(Xml.DAV, "getlastmodified").text(Model.httpDate(i.getModified()));
        }
    }

    /** The integration records of a workspace, by ISN. */
    List<Resource> integrationsOf(Resource ws) {
        TreeMap<Integer, Resource> found = new TreeMap<Integer, Resource>();
        for (Resource i : model.lookup("/int").getChildren()) {
            if (((Versioning.Integration) i.entity).ws == ws) {
                found.put(((Versioning.Integration) i.entity).isn, i);
            }
        }
        return new ArrayList<Resource>(found.values());
    }

    private boolean changes(Resource versionSet, String folder) {
        Map<String, Resource> versions = contents(versionSet);
        for (Resource v : versions == null ? new ArrayList<Resource>() : versions.values()) {
            if (below(((Versioning.Version) v.entity).path, folder)) {
                return true;
            }
        }
        return false;
    }

    private static Response error(String message) {
        Element e = new Element(Xml.XCM, "report");
        e.child(Xml.XCM, "error-message").text(message);
        return Response.xml(200, e);
    }
}
