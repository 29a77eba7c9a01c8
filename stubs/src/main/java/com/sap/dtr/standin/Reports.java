package com.sap.dtr.standin;

import java.util.ArrayList;
import java.util.List;

import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Resource.Kind;
import com.sap.dtr.standin.Xml.Element;

/**
 * The reports that only the protocol library sends: XCM:multi-expand-property and
 * XCM:collision-preview (protocol-gaps.md §5), each a multistatus computed from the model.
 * The activity intersection report, which both clients send, is in PropagationDav; the
 * console's comparison reports (GETs under /system-tools/reports) are in CompareReports.
 */
final class Reports {

    private final Dav dav;
    private final Model model;

    Reports(Dav dav, Model model) {
        this.dav = dav;
        this.model = model;
    }

    /** The answer to the report, or null if it is none of these. */
    Response answer(Resource r, Element body) {
        Element ms = new Element(Xml.DAV, "multistatus");
        if (body.name.is(Xml.XCM, "multi-expand-property")) {
            for (Element item : body.elements()) {
                for (Element e : item.elements()) {
                    String href = e.name.is(Xml.DAV, "href") ? e.text().trim() : null;
                    if (href == null) {
                        continue;
                    }
                    Resource t = Model.pathOfHref(href) == null ? null : model.lookup(Model.pathOfHref(href));
                    ms.add(t != null ? dav.expand(t, item.elements()) : status(new Element(Xml.DAV, "response")
                            .add(new Element(Xml.DAV, "href").text(href)), 404));
                }
            }
        } else if (body.name.is(Xml.XCM, "collision-preview")) {
            preview(r, dav.target(body.first(Xml.XCM, "integrate"), Xml.XCM, "source"), ms);
        } else {
            return null;
        }
        return Response.xml(207, ms);
    }

    /** The texts of the children of e (hrefs, ISNs), in order; none if e is null. */
    static List<String> texts(Element e) {
        List<String> texts = new ArrayList<String>();
        for (Element c : e == null ? new ArrayList<Element>() : e.elements()) {
            if (c.elements().isEmpty()) {
                texts.add(c.text().trim());
            }
        }
        return texts;
    }

    private static Element status(Element response, int code) {
        response.child(Xml.DAV, "status").text(Dav.status(code));
        return response;
    }

    /**
     * The collisions that integrating the source activity into the workspace would give: per
     * version, or working resource of an open activity, whose object the workspace has with an
     * active version that is neither that version nor its ancestor or descendant, the VCR with both.
     */
    private void preview(Resource ws, Resource source, Element ms) {
        if (ws.getKind() != Kind.WORKSPACE || source.getKind() != Kind.ACTIVITY) {
            throw new Dav.HttpError(Dav.error(409, Xml.XCM, "no-precondition", "needs a workspace and an activity"));
        }
        Versioning.Activity a = (Versioning.Activity) source.entity;
        List<Resource> changes = new ArrayList<Resource>(a.versions);
        changes.addAll(a.open ? a.content() : new ArrayList<Resource>());
        for (Resource v : changes) {
            Resource object = v.entity instanceof Versioning.Working ? ((Versioning.Working) v.entity).vcr : v;
            String oid = object == null ? "" : object.getProperty(Xml.XCM, "oid");
            for (Resource vcr : model.find(ws, Kind.VCR)) {
                Resource active = ((Versioning.Vcr) vcr.entity).version;
                if (((Versioning.Vcr) vcr.entity).oid.equals(oid) && !Propagation.isAncestor(active, v)
                        && !Propagation.isAncestor(v, active)) {
                    Element response = Dav.response(vcr);
                    Element propstat = response.child(Xml.DAV, "propstat");
                    Element prop = propstat.child(Xml.DAV, "prop");
                    prop.child(Xml.XCM, "active-version").add(Xml.href(active.getPath()));
                    prop.child(Xml.XCM, "colliding-version").add(Xml.href(v.getPath()));
                    prop.child(Xml.XCM, "collision-type").text("PredSucc");
                    status(propstat, 200);
                    ms.add(response);
                }
            }
        }
    }
}
