package com.sap.dtr.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.sap.dtr.standin.Dav.HttpError;
import com.sap.dtr.standin.DtrStandIn.Request;
import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Resource.Kind;
import com.sap.dtr.standin.Versioning.Entity;
import com.sap.dtr.standin.Xml.Element;
import com.sap.dtr.standin.Xml.Name;

/**
 * Version set groups (dtr-wire.md §6): /vsgroup/&lt;name&gt; holds a state, a type, an external
 * state, a display name and a base version set, and one member /vsgroup/&lt;name&gt;/&lt;id&gt;
 * per element, an activity, propagation list or group named by XCM:element. MKVSGROUP creates a
 * group (the library may name its elements by an ISN range of the base workspace's
 * integrations), POPULATEVSGROUP adds elements, DELETE of a member removes one; a closed group takes
 * neither. A group matches an XCM:group-spec when it has each state, type, external state and
 * creator the spec names, and an element created by the member creator it names.
 */
final class Groups {

    static final Name GROUP_STATE = Name.xcm("group-state");
    static final Name GROUP_TYPE = Name.xcm("group-type");
    static final Name EXTERNAL_STATE = Name.xcm("external-state");
    static final Name BASE_VERSIONSET = Name.xcm("base-versionset");
    static final Name ELEMENT_SET = Name.xcm("element-set");
    static final Name ELEMENT = Name.xcm("element");

    /** A version set group. */
    static final class Group extends Entity {
        final String creator;
        String state;
        String type;
        String externalState;
        String displayName;
        Resource base;

        Group(String creator) {
            this.creator = creator;
        }

        boolean isCollection() {
            return true;
        }

        void properties(Map<Name, Element> p) {
            Resource.put(p, GROUP_STATE, state);
            Resource.put(p, GROUP_TYPE, type);
            Resource.put(p, EXTERNAL_STATE, externalState);
            if (displayName != null) {
                Resource.put(p, Resource.DISPLAYNAME, displayName);
            }
            if (base != null) {
                Versioning.hrefs(p, BASE_VERSIONSET, base);
            }
            Versioning.hrefs(p, ELEMENT_SET, node.getChildren().toArray(new Resource[0]));
            Resource.put(p, Versioning.CREATOR_DISPLAYNAME, creator);
            Resource.put(p, Versioning.OWNER, creator);
            Resource.put(p, Versioning.OID, id);
            Resource.put(p, Versioning.RESOURCEID, id);
        }

        boolean patches(Name n) {
            return n.equals(GROUP_STATE) || n.equals(GROUP_TYPE) || n.equals(EXTERNAL_STATE)
                    || n.equals(Resource.DISPLAYNAME) || n.equals(BASE_VERSIONSET);
        }

        String checkPatch(Name n, Element value) {
            if (value == null) {
                return n.equals(Resource.DISPLAYNAME) ? null : n.local + " cannot be removed";
            } else if (n.equals(GROUP_STATE) && !value.text().trim().matches("open|closed")) {
                return "XCM:group-state is open or closed";
            }
            return n.equals(BASE_VERSIONSET) && base(node.getModel(), value) == null ? "no such resource: " + value.text() : null;
        }

        void patch(Name n, Element value) {
            String v = value == null ? null : value.text().trim();
            if (n.equals(GROUP_STATE)) {
                state = v;
            } else if (n.equals(GROUP_TYPE)) {
                type = v;
            } else if (n.equals(EXTERNAL_STATE)) {
                externalState = v;
            } else if (n.equals(Resource.DISPLAYNAME)) {
                displayName = v;
            } else {
                base = base(node.getModel(), value);
            }
        }
    }

    /** A member of a group: it names one element. */
    static final class Member extends Entity {
        final Resource element;

        Member(Resource element) {
            this.element = element;
        }

        void properties(Map<Name, Element> p) {
            Versioning.hrefs(p, ELEMENT, element);
        }
    }

    /** The resource a base version set value names, as an href or (PROPPATCH from the console) as a path; or null. */
    private static Resource base(Model model, Element value) {
        Element href = value.first(Xml.DAV, "href");
        String path = href != null ? Model.pathOfHref(href.text()) : Model.normalize(value.text().trim());
        return path == null ? null : model.lookup(path);
    }

    private final Dav dav;
    private final Model model;

    Groups(Dav dav, Model model) {
        this.dav = dav;
        this.model = model;
    }

    /** MKVSGROUP (200) and POPULATEVSGROUP (200); 409 for a name in use, a closed group or an element that is no version set. */
    Response handle(Request req) {
        if (req.method.equals("POPULATEVSGROUP")) {
            Resource group = dav.existing(req);
            if (!(group.entity instanceof Group)) {
                throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "not a version set group: " + group));
            }
            populate(group, Dav.body(req, Xml.XCM, "populatevsgroup"));
            return Response.empty(200);
        }
        Element body = Dav.body(req, Xml.XCM, "mkvsgroup");
        if (model.lookup(req.path) != null) {
            throw new HttpError(Dav.error(409, Xml.XCM, "name-conflict", "resource already exists: " + req.path));
        } else if (!Model.parentPath(req.path).equals("/vsgroup")) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "version set groups are created in /vsgroup"));
        }
        Group g = new Group(req.user);
        g.state = text(body, "group-state", "open");
        g.type = text(body, "group-type", "");
        g.externalState = text(body, "group-external-state", "0");
        g.displayName = body.first(Xml.DAV, "displayname") == null ? null : body.first(Xml.DAV, "displayname").text().trim();
        g.base = body.first(Xml.XCM, "base-version-set") == null ? null : dav.target(body, Xml.XCM, "base-version-set");
        List<Resource> elements = body.first(Xml.XCM, "min-isn") != null || body.first(Xml.XCM, "max-isn") != null
                ? integrated(g.base, body) : elements(body);
        Resource group = Versioning.attach(model.create(model.lookup("/vsgroup"), Model.lastSegment(req.path),
                Kind.VERSIONSET_GROUP), g).node;
        add(group, elements);
        return Response.empty(200);
    }

    /** POPULATEVSGROUP: adds the elements the group does not have yet. */
    private void populate(Resource group, Element body) {
        List<Resource> elements = elements(body);
        open(group);
        add(group, elements);
    }

    private void add(Resource group, List<Resource> elements) {
        for (Resource e : elements) {
            if (group.getChild(e.entity.id) == null) {
                Versioning.attach(model.create(group, e.entity.id, Kind.VERSIONSET_GROUP_ELEMENT), new Member(e));
            }
        }
    }

    /** The version sets named in XCM:element-set: activities, propagation lists or groups. */
    private List<Resource> elements(Element body) {
        List<Resource> elements = new ArrayList<Resource>();
        for (String path : Dav.hrefPaths(body.first(Xml.XCM, "element-set"))) {
            Resource e = path == null ? null : model.lookup(path);
            if (e == null || Propagation.versions(e) == null && !(e.entity instanceof Group)) {
                throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "not an activity, propagation list or group: " + path));
            }
            elements.add(e);
        }
        return elements;
    }

    /**
     * The library's implicit element set (MkVSGroupRequest.setImplicitElementSet): the version
     * sets integrated into the base version set with an ISN from XCM:min-isn to XCM:max-isn.
     */
    private List<Resource> integrated(Resource base, Element body) {
        List<Resource> elements = new ArrayList<Resource>();
        int min = Integer.parseInt(text(body, "min-isn", "0"));
        int max = Integer.parseInt(text(body, "max-isn", Integer.toString(Integer.MAX_VALUE)));
        for (Versioning.Integration i : new Propagation(model).integrations(base)) {
            if (base != null && i.isn >= min && i.isn <= max && !elements.contains(i.source)) {
                elements.add(i.source);
            }
        }
        return elements;
    }

    /** Refuses a change of a closed group (409). */
    static void open(Resource group) {
        if (((Group) group.entity).state.equals("closed")) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "the version set group is closed: " + group.getPath()));
        }
    }

    private static String text(Element body, String local, String absent) {
        Element e = body.first(Xml.XCM, local);
        return e == null ? absent : e.text().trim();
    }

    // --------------------------------------------------------------- queries

    /** The workspace a query's workspace-set condition compares: a group's base version set, else DAV:workspace. */
    static Element workspace(Resource r) {
        return r.entity instanceof Group ? r.property(BASE_VERSIONSET) : r.property(Versioning.WORKSPACE);
    }

    /**
     * Whether r meets the XCM:group-specs of a query: a group each XCM:group-spec; a workspace
     * has a version set that is an element of a group matching the specs of
     * XCM:member-of-group, and one that is no element of any group matching those of
     * XCM:not-member-of-group.
     */
    static boolean specs(Resource r, Element specs) {
        if (r.entity instanceof Group) {
            return member(null, r, specs);
        }
        Element in = specs.first(Xml.XCM, "member-of-group");
        Element out = specs.first(Xml.XCM, "not-member-of-group");
        boolean hasIn = in == null;
        boolean hasOut = out == null;
        List<Resource> sets = r.getModel().lookup("/act").getChildren();
        sets.addAll(r.getModel().lookup("/prop").getChildren());
        for (Resource set : sets) {
            Element ws = set.property(Versioning.WORKSPACE);
            if (ws != null && Dav.hrefPaths(ws).contains(r.getPath())) {
                hasIn |= in != null && member(set, null, in);
                hasOut |= out != null && !member(set, null, out);
            }
        }
        return hasIn && hasOut;
    }

    /**
     * Whether the version set is an element of a group (of the given group, if not null)
     * matching each XCM:group-spec child of specs; a spec may name the state, type, external
     * state, creator and element creator.
     */
    static boolean member(Resource set, Resource group, Element specs) {
        for (Element spec : specs.elements()) {
            if (!spec.name.is(Xml.XCM, "group-spec")) {
                continue;
            }
            boolean found = false;
            for (Resource g : group != null ? Collections.singletonList(group) : set.getModel().lookup("/vsgroup").getChildren()) {
                found |= matches(g, spec) && (set == null || g.getChild(set.entity.id) != null);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(Resource group, Element spec) {
        Group g = (Group) group.entity;
        boolean ok = true;
        for (Element c : spec.elements()) {
            String n = c.name.local;
            String want = c.text().trim();
            boolean memberCreated = !n.equals("group-member-creator");
            for (Resource m : memberCreated ? new ArrayList<Resource>() : group.getChildren()) {
                memberCreated |= want.equals(((Member) m.entity).element.getProperty(Xml.DAV, "creator-displayname"));
            }
            ok &= memberCreated && (n.equals("group-state") ? want.equals(g.state) : n.equals("group-type") ? want.equals(g.type)
                    : n.equals("group-external-state") ? want.equals(g.externalState)
                    : !n.equals("group-creator") || want.equals(g.creator));
        }
        return ok;
    }
}
