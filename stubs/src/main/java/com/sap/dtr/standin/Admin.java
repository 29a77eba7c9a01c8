package com.sap.dtr.standin;

import java.util.ArrayList;
import java.util.List;

import com.sap.dtr.standin.DtrStandIn.Request;
import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Resource.Kind;
import com.sap.dtr.standin.Xml.Element;

/**
 * ADMINOPERATION (the protocol library's AdminOperationRequest): XCM:admin with XCM:gc,
 * XCM:delete or XCM:workspace-set-state, and XCM:preview to compute without applying. The
 * answer is a multistatus of the resources concerned. Garbage collection finds open activities
 * that have neither checkouts nor versions; the model has no propagation lists, and no version
 * history without its object, so other resource types find nothing.
 */
final class Admin {

    private final Dav dav;
    private final Model model;

    Admin(Dav dav, Model model) {
        this.dav = dav;
        this.model = model;
    }

    Response handle(Request req, Element admin) {
        boolean preview = admin.first(Xml.XCM, "preview") != null;
        Element gc = admin.first(Xml.XCM, "gc");
        Element delete = admin.first(Xml.XCM, "delete");
        Element setState = admin.first(Xml.XCM, "workspace-set-state");
        Element ms = new Element(Xml.DAV, "multistatus");
        if (gc != null) {
            for (Resource act : garbage(Reports.texts(gc))) {
                result(ms, act.getPath(), 200);
                if (!preview) {
                    model.remove(act);
                }
            }
        } else if (delete != null) {
            Resource ws = workspace(delete);
            if (!preview) {
                Request sub = new Request("DELETE", Model.hrefFor(ws.getPath()));
                sub.headers.putAll(req.headers);
                sub.parseTarget();
                Response r;
                try {
                    r = dav.handle(sub);
                } catch (Dav.HttpError e) {
                    r = e.response;
                }
                result(ms, ws.getPath(), r.status);
            } else {
                result(ms, ws.getPath(), 200);
            }
        } else if (setState != null && setState.first(Xml.XCM, "state") != null) {
            Resource ws = workspace(setState);
            String state = setState.first(Xml.XCM, "state").text().trim();
            if (!state.matches("open|closed")) {
                throw new Dav.HttpError(Response.text(400, "XCM:state must be open or closed"));
            }
            if (!preview) {
                ((Versioning.Workspace) ws.entity).state = state;
            }
            result(ms, ws.getPath(), 200);
        } else {
            throw new Dav.HttpError(Response.text(400, "expected XCM:gc, XCM:delete or XCM:workspace-set-state"));
        }
        return Response.xml(207, ms);
    }

    private Resource workspace(Element operation) {
        Resource ws = dav.target(new Element(Xml.XCM, "operation").add(operation), operation.name.ns, operation.name.local);
        if (ws.getKind() != Kind.WORKSPACE) {
            throw new Dav.HttpError(Dav.error(409, Xml.XCM, "no-precondition", "not a workspace: " + ws.getPath()));
        }
        return ws;
    }

    /** The open activities without checkouts and versions, if ACTIVITY is among the types. */
    private List<Resource> garbage(List<String> types) {
        List<Resource> found = new ArrayList<Resource>();
        for (Resource act : types.contains("ACTIVITY") ? model.lookup("/act").getChildren() : new ArrayList<Resource>()) {
            Versioning.Activity a = (Versioning.Activity) act.entity;
            if (a.open && a.wrs.isEmpty() && a.versions.isEmpty()) {
                found.add(act);
            }
        }
        return found;
    }

    private static void result(Element ms, String path, int status) {
        Element response = ms.child(Xml.DAV, "response").add(Xml.href(path));
        response.child(Xml.DAV, "status").text(Dav.status(status));
    }
}
