package com.sap.dtr.standin;

import java.util.List;

import com.sap.dtr.standin.DtrStandIn.Request;
import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Xml.Element;

/**
 * What the protocol library (001_protocol) expects differently from the console (dtr-wire.md §8).
 * The console sends a Fusion-Aware header with every request (and MACRO hands it on to its
 * parts); the library never does, so a request without it is the library's. The library gets
 * 201 for MKACTIVITY and CHECKOUT, a 207 listing the checked-in resources for CHECKIN, and a
 * MKCOL in a workspace folder is versioned at once (auto-versioning). UNDELETE is the library's
 * alone, and so is a POPULATEPROPLIST remove by DAV:version-set. Its EXPORT may come without a
 * body (headers instead), and its MKVSGROUP with an implicit element set (in Groups). Its
 * reports are in Streams, Reports, PropagationDav and Dav, its ADMINOPERATION in Admin, and
 * MACRO adds a macro-status part for it.
 */
final class Library {

    private final Model model;
    private final Versioning versioning;

    Library(Model model, Versioning versioning) {
        this.model = model;
        this.versioning = versioning;
    }

    /** Whether the request comes from the protocol library. */
    static boolean sent(Request req) {
        return req.header("fusion-aware") == null;
    }

    /** The library's status for a creating method where the console expects 200. */
    static int created(Request req, int consoleStatus) {
        return sent(req) ? 201 : consoleStatus;
    }

    /**
     * MKCOL of a new member of a workspace folder (a VCR): the folder is checked out into a new
     * activity "auto-&lt;id&gt;", the member made, and the activity checked in, as one change.
     */
    Response autoVersion(Resource folder, String name, String user) {
        Resource act = versioning.createActivity(model.lookup("/act"), "auto-" + Model.newId(), user);
        versioning.write(versioning.checkout(folder, act, null), name, true);
        versioning.checkin(act, user);
        return Response.empty(201);
    }

    /** Whether MKCOL of the path is auto-versioned: a library request for a member of a workspace folder. */
    boolean autoVersions(Request req) {
        Resource parent = model.lookup(Model.parentPath(req.path));
        return sent(req) && parent != null && parent.entity instanceof Versioning.Vcr && parent.isCollection()
                && !parent.entity.isDeleted();
    }

    /**
     * UNDELETE of a deleted VCR (found by its path or /vcr/...): checked out into the activity
     * and restored; the checkin of the activity makes it live again. A Destination elsewhere is
     * not supported.
     */
    Response undelete(Request req, Resource act) {
        Resource vcr = model.lookup(req.path);
        String destination = req.header("destination");
        if (vcr == null || !(vcr.entity instanceof Versioning.Vcr) || !vcr.entity.isDeleted()
                || destination != null && !req.path.equals(Model.pathOfHref(destination))) {
            throw new Dav.HttpError(Dav.error(409, Xml.XCM, "no-precondition", "not a deleted resource, or a Destination"
                    + " elsewhere (not supported by the stand-in): " + req.path));
        }
        Resource wr = versioning.checkout(vcr, act, null);
        ((Versioning.Working) wr.entity).deleted = false;
        Response r = Response.empty(201);
        r.headers.put("Location", Model.hrefFor(wr.getPath()));
        return r;
    }

    /**
     * Whether the XCM:remove of a POPULATEPROPLIST takes the version out of the propagation list:
     * the library names the versions in a DAV:version-set; otherwise the path set decides (with
     * none, as for the library's XCM:all, every version goes).
     */
    static boolean removes(Element remove, Resource version, List<String> include, List<String> exclude) {
        Element set = remove.first(Xml.DAV, "version-set");
        return set != null ? Dav.hrefPaths(set).contains(version.getPath())
                : Propagation.selected(Propagation.path(version), include, exclude);
    }

    /**
     * The workspace named by the XCM:not-integrated-in-ws of an integration report: the console
     * sends its path, the library (IntegrationReport.setExclusionWorkspace) the href that its
     * caller gives for workspaces. Workspaces live under /ws, so an href is told by its /dtr/.
     */
    static String workspacePath(String text) {
        return text.startsWith(Model.CONTEXT + "/") ? Model.pathOfHref(text) : Model.normalize(text);
    }

    /**
     * The XCM:export that the library's bodiless EXPORT (ExportRequest) means: its
     * export-in-segments-allowed header stands for XCM:handles-segments; export-mode and
     * relocation-repositoryid change nothing in the stand-in's export file. A segmented answer
     * names its area in working-propagatable-id (ExportRequest.WORKING_PROPAGATABLE) too.
     */
    static Element export(Request req) {
        Element export = new Element(Xml.XCM, "export");
        return "true".equals(req.header("export-in-segments-allowed")) ? export.add(new Element(Xml.XCM, "handles-segments")) : export;
    }

    /** CHECKIN's 207 for the library: per new version, its VCR with DAV:checked-in naming the version. */
    static Response checkedIn(List<Resource> versions) {
        Element ms = new Element(Xml.DAV, "multistatus");
        for (Resource v : versions) {
            Versioning.Version e = (Versioning.Version) v.entity;
            String vcr = e.ws.getPath() + (e.path.equals("/") ? "" : e.path);
            Element propstat = ms.child(Xml.DAV, "response").add(Xml.href(vcr)).child(Xml.DAV, "propstat");
            propstat.child(Xml.DAV, "prop").child(Xml.DAV, "checked-in").add(Xml.href(v.getPath()));
            propstat.child(Xml.DAV, "status").text("HTTP/1.1 200 OK");
        }
        return Response.xml(207, ms);
    }
}
