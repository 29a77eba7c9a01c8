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
 * MKCOL in a workspace folder is versioned at once (auto-versioning).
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
        versioning.write(versioning.checkout(folder, act), name, true);
        versioning.checkin(act, user);
        return Response.empty(201);
    }

    /** Whether MKCOL of the path is auto-versioned: a library request for a member of a workspace folder. */
    boolean autoVersions(Request req) {
        Resource parent = model.lookup(Model.parentPath(req.path));
        return sent(req) && parent != null && parent.entity instanceof Versioning.Vcr && parent.isCollection()
                && !parent.entity.isDeleted();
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
