/*
 * Serves five XML-bodied request methods that create fusion working resources, run integrations,
 * create and fill propagation lists, and take baselines, plus two reports over the integrations
 * and activities held in the model. Each request body is parsed into arguments for calls on
 * Propagation, Versioning and Dav. The result is answered as an empty 201 or 204, or as a 207
 * multistatus of the affected resources. Bad input or unmet conditions are raised as an HttpError
 * carrying a 400, 405 or 409 response. Dates in the bodies are read as GMT with US-locale
 * patterns. Integration-report conditions that depend on other integrations look them up among the
 * children of /int.
 */
package com.sap.dtr.standin;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.sap.dtr.standin.Dav.HttpError;
import com.sap.dtr.standin.DtrStandIn.Request;
import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Propagation.Baseline;
import com.sap.dtr.standin.Propagation.PropList;
import com.sap.dtr.standin.Resource.Kind;
import com.sap.dtr.standin.Versioning.Integration;
import com.sap.dtr.standin.Versioning.Workspace;
import com.sap.dtr.standin.Versioning.Working;
import com.sap.dtr.standin.Xml.Element;
import com.sap.dtr.standin.Xml.Name;

/**
 * The methods and reports of {@link Propagation}: INTEGRATE, MKPROPAGATIONLIST,
 * POPULATEPROPLIST, MKBASELINE, MKFUSION, the activity intersection report, and the conditions
 * of the integration report that Dav's queries do not know. Called with the model's lock held.
 */
final class PropagationDav {

    static final List<String> METHODS = Arrays.asList("INTEGRATE", "MKPROPAGATIONLIST", "POPULATEPROPLIST", "MKBASELINE", "MKFUSION");

    /** The properties an integration's collisions are reported with. */
    private static final List<Name> COLLISION = Arrays.asList(Versioning.COLLISION_TYPE, Versioning.VCR,
            Versioning.ACTIVE_VERSION, Versioning.COLLIDING_VERSION);
    /** The properties of the activities in the activity intersection report. */
    private static final List<Name> ACTIVITY = Arrays.asList(Versioning.CREATOR_DISPLAYNAME, Versioning.ISN);

    private final Dav dav;
    private final Model model;
    private final Versioning versioning;
    private final Propagation propagation;

    PropagationDav(Dav dav, Model model, Versioning versioning) {
        this.dav = dav;
        this.model = model;
        this.versioning = versioning;
        this.propagation = new Propagation(model);
    }

    Response handle(Request req) {
        String m = req.method;
        if (m.equals("MKFUSION")) {
            Resource parent = dav.workingFolder(req.path);
            if (parent == null) {
                throw new HttpError(Response.text(405, "MKFUSION needs a checked-out parent folder: " + req.path));
            }
            ((Working) versioning.write(parent, Model.lastSegment(req.path), true).entity).fusion = true;
            return Response.empty(201);
        } else if (m.equals("INTEGRATE")) {
            return integrate(req);
        } else if (m.equals("POPULATEPROPLIST")) {
            Resource list = dav.existing(req);
            if (list.getKind() != Kind.PROPAGATION_LIST || !((PropList) list.entity).open) {
                throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "not an open propagation list: " + list));
            }
            return populate((PropList) list.entity, Dav.body(req, Xml.XCM, "populateproplist"));
        }
        String folder = m.equals("MKBASELINE") ? "/baseline" : "/prop";
        Element body = Dav.body(req, Xml.XCM, m.toLowerCase(Locale.ENGLISH));
        Resource ws = dav.target(body, Xml.DAV, "workspace");
        if (model.lookup(req.path) != null) {
            throw new HttpError(Dav.error(409, Xml.XCM, "name-conflict", "resource already exists: " + req.path));
        } else if (!Model.parentPath(req.path).equals(folder) || ws.getKind() != Kind.WORKSPACE) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", m + " creates a member of " + folder
                    + " for a workspace, not " + ws));
        }
        return m.equals("MKBASELINE") ? mkbaseline(req, body, ws) : mkproplist(req, body, ws);
    }

    private Response integrate(Request req) {
        Resource ws = dav.existing(req);
        Element body = Dav.body(req, Xml.XCM, "integrate");
        Resource source = dav.target(body, Xml.XCM, "source");
        Element options = body.first(Xml.XCM, "options");
        options = options != null ? options : new Element(Xml.XCM, "options");
        String policy = options.first(Xml.XCM, "force-integrate-version") != null ? "force"
                : options.first(Xml.XCM, "keep-workspace-version") != null ? "keep" : null;
        Element date = options.first(Xml.XCM, "enforced-integration-date");
        String onBehalfOf = req.header("xcm-on-behalf-of");
        List<Resource> collisions = propagation.integrate(ws, source, policy, options.first(Xml.XCM, "preview-only") != null,
                onBehalfOf != null ? onBehalfOf : req.user, date == null ? System.currentTimeMillis()
                        : parse("EEE, dd MMM yyyy HH:mm:ss zzz", date.text(), TimeZone.getTimeZone("GMT")));
        if (collisions.isEmpty()) {
            return Response.empty(204);
        }
        Element ms = new Element(Xml.DAV, "multistatus");
        for (Resource c : collisions) {
            ms.add(Dav.propResponse(c, COLLISION));
        }
        return Response.xml(207, ms);
    }

    private Response mkproplist(Request req, Element body, Resource ws) {
        Resource list = model.create(model.lookup("/prop"), Model.lastSegment(req.path), Kind.PROPAGATION_LIST);
        Versioning.attach(list, new PropList(ws, req.user));
        Element populate = body.first(Xml.XCM, "populateproplist");
        return populate == null ? Response.empty(201) : populate((PropList) list.entity, populate);
    }

    /** POPULATEPROPLIST: adds, replaces or removes versions; the multistatus lists the colliding ones. */
    private Response populate(PropList list, Element body) {
        Element ms = new Element(Xml.DAV, "multistatus");
        for (Element op : body.elements()) {
            List<String> include = Reports.texts(op.first(Xml.XCM, "path-set"));
            List<String> exclude = Reports.texts(op.first(Xml.XCM, "exclude-path-set"));
            if (op.name.local.equals("remove")) {
                for (Resource v : new ArrayList<Resource>(list.versions)) {
                    list.versions.remove(Library.removes(op, v, include, exclude) ? v : null);
                }
                continue;
            } else if (op.name.local.equals("replace")) {
                list.versions.clear();
                list.from = -1;
            } else if (!op.name.local.equals("add")) {
                throw new HttpError(Response.text(400, "expected XCM:add, XCM:replace or XCM:remove"));
            }
            Element range = op.first(Xml.XCM, "integration-sequence-range");
            range = range != null ? range : new Element(Xml.XCM, "integration-sequence-range");
            int from = number(range.first(Xml.XCM, "from"), 1);
            int to = number(range.first(Xml.XCM, "to"), ((Workspace) list.ws.entity).lastIsn + 1);
            for (Resource v : Propagation.add(list, propagation.changes(list.ws, from, to, include, exclude))) {
                ms.add(Dav.propResponse(v, Arrays.asList(Versioning.PATH, Versioning.VERSION_NAME)));
            }
            list.to = list.from < 0 ? to : Math.max(list.to, to);
            list.from = list.from < 0 ? from : Math.min(list.from, from);
        }
        return Response.xml(207, ms);
    }

    private Response mkbaseline(Request req, Element body, Resource ws) {
        int last = ((Workspace) ws.entity).lastIsn;
        int isn = number(body.first(Xml.XCM, "isn"), last);
        if (isn < 0 || isn > last) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "the ISN of " + ws.getPath() + " is 0 to " + last));
        }
        Element id = body.first(Xml.XCM, "resourceid");
        Element comment = body.first(Xml.DAV, "comment");
        Resource baseline = model.create(model.lookup("/baseline"), Model.lastSegment(req.path), Kind.BASELINE);
        List<String> none = new ArrayList<String>();
        Versioning.attach(baseline, new Baseline(req.user, ws, isn, comment == null ? null : comment.text(),
                id == null ? null : id.text().trim(), propagation.changes(ws, 0, isn + 1, none, none)));
        return Response.empty(201);
    }

    // -------------------------------------------------------------- reports

    /**
     * The activity intersection report, for the console and the library alike: the activities
     * found by {@link Propagation#intersection} with their creator and ISN; with group-spec
     * children, those in matching groups, and with XCM:not-member-of-group, those in none.
     */
    Response intersection(Element body) {
        Element ms = new Element(Xml.DAV, "multistatus");
        Element query = body.elements().isEmpty() ? new Element(Xml.XCM, "propagation") : body.elements().get(0);
        List<Resource> activities = new ArrayList<Resource>();
        for (String path : Dav.hrefPaths(query.first(Xml.DAV, "activity-set"))) {
            Resource a = path == null ? null : model.lookup(path);
            if (a == null || Propagation.versionSet(a) == null) {
                throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "not a version set: " + path));
            }
            activities.add(a);
        }
        Resource source = query.first(Xml.XCM, "source-workspace") == null ? null : dav.target(query, Xml.XCM, "source-workspace");
        Resource target = query.first(Xml.XCM, "target-workspace") == null ? null : dav.target(query, Xml.XCM, "target-workspace");
        int maxLevel = number(query.first(Xml.XCM, "max-level"), 0);
        Element out = query.first(Xml.XCM, "not-member-of-group");
        for (Resource act : propagation.intersection(source, target, activities, maxLevel)) {
            if (Groups.member(act, null, query) && (out == null || !Groups.member(act, null, out))) {
                ms.add(Dav.propResponse(act, ACTIVITY));
            }
        }
        return Response.xml(207, ms);
    }

    /**
     * Whether an integration meets a condition of an integration report that only integrations
     * have (true for the others). Released (consolidation include) are the integrations whose
     * version set has been integrated into another workspace too; dates are GMT, in whole seconds.
     */
    static boolean reported(Integration i, Element c) {
        String n = c.name.local;
        String text = c.text().trim();
        long seconds = i.date / 1000 * 1000;
        return (!n.equals("integration-date") || seconds >= date(c, "from", 0) && seconds <= date(c, "to", Long.MAX_VALUE))
                && (!n.equals("not-integrated-in-ws") || !integrated(i, Library.workspacePath(text)))
                && (!n.equals("folder-path") || touches(i, text))
                && (!n.equals("consolidation") || integrated(i, null) == text.equals("include"));
    }

    /** Whether the integration activated a version below the folder. */
    private static boolean touches(Integration i, String folder) {
        for (Resource v : i.activated) {
            if (Propagation.path(v).startsWith(folder)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the version set of i has been integrated into the workspace at path, or for null into another workspace. */
    private static boolean integrated(Integration i, String path) {
        for (Resource r : i.node.getModel().lookup("/int").getChildren()) {
            Integration o = (Integration) r.entity;
            if (o.source == i.source && (path == null ? o.ws != i.ws : o.ws.getPath().equals(path))) {
                return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------- helpers

    private static int number(Element e, int absent) {
        try {
            return e == null ? absent : Integer.parseInt(e.text().trim());
        } catch (NumberFormatException x) {
            throw new HttpError(Response.text(400, "not a number: " + e.text()));
        }
    }

    private static long date(Element range, String bound, long absent) {
        Element e = range.first(Xml.XCM, bound);
        return e == null ? absent : parse("EEE, d MMM yyyy HH:mm:ss 'GMT'", e.text().trim(), TimeZone.getTimeZone("GMT"));
    }

    private static long parse(String pattern, String text, TimeZone zone) {
        DateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(zone);
        try {
            return f.parse(text.trim()).getTime();
        } catch (ParseException e) {
            throw new HttpError(Response.text(400, "bad date: " + text));
        }
    }
}
