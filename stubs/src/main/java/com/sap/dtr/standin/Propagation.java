package com.sap.dtr.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.sap.dtr.standin.Dav.HttpError;
import com.sap.dtr.standin.Resource.Kind;
import com.sap.dtr.standin.Versioning.Activity;
import com.sap.dtr.standin.Versioning.Collision;
import com.sap.dtr.standin.Versioning.Entity;
import com.sap.dtr.standin.Versioning.Integration;
import com.sap.dtr.standin.Versioning.Item;
import com.sap.dtr.standin.Versioning.Vcr;
import com.sap.dtr.standin.Versioning.Version;
import com.sap.dtr.standin.Versioning.Workspace;
import com.sap.dtr.standin.Versioning.Working;
import com.sap.dtr.standin.Xml.Element;
import com.sap.dtr.standin.Xml.Name;

/**
 * Integrations between workspaces, propagation lists, baselines and fusions (dtr-wire.md §6).
 * <p>
 * Every integration of a workspace records the versions it activated, so the version of an
 * object active at an ISN is the one the last integration up to that ISN activated
 * (/wsh/&lt;workspace oid&gt;/byintegration/all/&lt;isn&gt;/&lt;path&gt;, and the console's
 * list-collection). A DISCARD that resolves an integration collision in favour of the integrated
 * version adds it to the versions that its integration activated.
 * <p>
 * INTEGRATE activates the versions of a closed version set (activity, propagation list or
 * baseline) in a workspace at a new ISN: a version that is active there or an ancestor of the
 * active one is skipped, a descendant is activated. Otherwise force activates it, keep skips
 * it, and without either an open PredSucc collision records it. A new object whose name is
 * taken gives a Name collision; one whose folder is not in the workspace stops the integration.
 * Preview-only computes the collisions and changes nothing. Integrating a version set again when
 * that changes nothing records no new integration.
 * <p>
 * A propagation list holds one version per object of its base workspace: for the objects the
 * integrations with from &lt;= ISN &lt; to changed, the version active at ISN to - 1, limited
 * to paths starting with one of the included and none of the excluded ones. A baseline holds
 * the workspace's versions at an ISN. A fusion is a folder versioned with the flag is-fusion.
 */
final class Propagation {

    static final Name MATERIALIZED = Name.xcm("materialized");
    static final Name CREATION_HISTORY = Name.xcm("creation-history");
    static final Name INTEGRATION_SET = Name.xcm("integration-set");
    static final Name BASELINE_SET = Name.xcm("baseline-set");
    static final Name WORKSPACE_HISTORY = Name.xcm("workspace-history");
    static final Name DEPTH_INFINITY_MEMBER_SET = Name.xcm("depth-infinity-member-set");
    static final Name COMMENT = Name.dav("comment");

    /** A propagation list: versions of its base workspace, open until closed. */
    static final class PropList extends Entity {
        final Resource ws;
        final String creator;
        boolean open = true;
        boolean materialized;
        /** The ISN range of the creation history, from &lt; 0 while there is none. */
        int from = -1;
        int to;
        final List<Resource> versions = new ArrayList<Resource>();

        PropList(Resource ws, String creator) {
            this.ws = ws;
            this.creator = creator;
        }

        void properties(Map<Name, Element> p) {
            Resource.put(p, Versioning.VERSION_SET_STATE, open ? "open" : "closed");
            Versioning.hrefs(p, Versioning.WORKSPACE, ws);
            Versioning.hrefs(p, Versioning.VERSION_SET, versions.toArray(new Resource[0]));
            Versioning.hrefs(p, Versioning.ACTIVITY_VERSION_SET, versions.toArray(new Resource[0]));
            Resource.put(p, MATERIALIZED, materialized ? "T" : "F");
            Element history = new Element(CREATION_HISTORY);
            if (from >= 0) {
                Element command = history.child("x", "command");
                command.child("x", "name").text("AddIsnRange");
                command.child("x", "isnFrom").text(Integer.toString(from));
                command.child("x", "isnTo").text(Integer.toString(to));
            }
            p.put(CREATION_HISTORY, history);
            List<Resource> integrations = new ArrayList<Resource>();
            for (Resource i : node.getModel().lookup("/int").getChildren()) {
                if (((Integration) i.entity).source == node) {
                    integrations.add(i);
                }
            }
            Versioning.hrefs(p, INTEGRATION_SET, integrations.toArray(new Resource[0]));
            Resource.put(p, Versioning.CREATOR_DISPLAYNAME, creator);
            Resource.put(p, Versioning.OWNER, creator);
            Resource.put(p, Versioning.OID, id);
            Resource.put(p, Versioning.RESOURCEID, id);
        }

        boolean patches(Name n) {
            return n.equals(Versioning.VERSION_SET_STATE) || n.equals(MATERIALIZED);
        }

        String checkPatch(Name n, Element value) {
            String v = value == null ? "" : value.text().trim();
            if (n.equals(Versioning.VERSION_SET_STATE)) {
                return v.equals("closed") ? null : "a propagation list can only be closed";
            }
            if (!v.matches("[TF]")) {
                return "XCM:materialized must be T or F";
            }
            return v.equals("T") && open ? "only a closed propagation list can be materialized" : null;
        }

        void patch(Name n, Element value) {
            if (n.equals(MATERIALIZED)) {
                materialized = value.text().trim().equals("T");
            } else {
                open = false;
            }
        }
    }

    /** A baseline: the versions of a workspace at an ISN. */
    static final class Baseline extends Entity {
        final Resource ws;
        final int isn;
        final String comment;
        final String resourceId;
        final List<Resource> versions;
        final String creator;

        Baseline(String creator, Resource ws, int isn, String comment, String resourceId, List<Resource> versions) {
            this.creator = creator;
            this.ws = ws;
            this.isn = isn;
            this.comment = comment;
            this.resourceId = resourceId != null ? resourceId : id;
            this.versions = versions;
        }

        void properties(Map<Name, Element> p) {
            Versioning.hrefs(p, Versioning.WORKSPACE, ws);
            Resource.put(p, Versioning.ISN, Integer.toString(isn));
            Resource.put(p, COMMENT, comment);
            Resource.put(p, Versioning.VERSION_SET_STATE, "closed");
            Versioning.hrefs(p, Versioning.VERSION_SET, versions.toArray(new Resource[0]));
            Resource.put(p, Versioning.OWNER, creator);
            Resource.put(p, Versioning.RESOURCEID, resourceId);
            Resource.put(p, Versioning.OID, id);
        }
    }

    /** XCM:baseline-set and XCM:workspace-history of a workspace. */
    static void workspaceProperties(Map<Name, Element> p, Resource ws) {
        List<Resource> baselines = new ArrayList<Resource>();
        for (Resource b : ws.getModel().lookup("/baseline").getChildren()) {
            if (((Baseline) b.entity).ws == ws) {
                baselines.add(b);
            }
        }
        Versioning.hrefs(p, BASELINE_SET, baselines.toArray(new Resource[0]));
        p.put(WORKSPACE_HISTORY, new Element(WORKSPACE_HISTORY).add(Xml.href("/wsh/" + oid(ws))));
    }

    /**
     * XCM:is-fusion and, for a fusion, XCM:depth-infinity-member-set: the VCRs or working
     * resources below it, or for a version the versions of its activity below its path.
     */
    static void fusion(Map<Name, Element> p, Resource node, boolean fusion) {
        Resource.put(p, Versioning.IS_FUSION, fusion ? "T" : "F");
        if (!fusion) {
            return;
        }
        List<Resource> members = new ArrayList<Resource>();
        Version v = node.entity instanceof Version ? (Version) node.entity : null;
        List<Resource> candidates = v == null ? node.getModel().find(node, node.getKind())
                : v.activity == null ? new ArrayList<Resource>() : ((Activity) v.activity.entity).versions;
        for (Resource m : candidates) {
            if (m != node && !m.entity.isDeleted() && (v == null || path(m).startsWith(v.path + "/"))) {
                members.add(m);
            }
        }
        Versioning.hrefs(p, DEPTH_INFINITY_MEMBER_SET, members.toArray(new Resource[0]));
    }

    /** A checkout of a VCR with XCM:checked-out: the working resource is based on that version of the object. */
    static void seed(Resource wr, Resource version) {
        Working w = (Working) wr.entity;
        if (!(version.entity instanceof Version) || !oid(version).equals(((Vcr) w.vcr.entity).oid)) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "not a version of " + w.vcr.getPath()
                    + ": " + version.getPath()));
        }
        w.base = version;
        w.preds.clear();
        w.preds.add(version);
        w.deleted = version.entity.isDeleted();
        w.fusion = ((Item) version.entity).fusion;
        wr.setContent(version.getContent(), version.getContentType());
    }

    /**
     * DISCARD on an integration collision: the collision is resolved and the target version
     * becomes active; when it wins a Name collision, its object takes the name. Undo reopens it.
     * An integrated version that wins is recorded as activated by the collision's integration.
     */
    static void resolve(Model model, Resource version, Resource target, boolean undo) {
        for (Resource c : model.lookup("/collision").getChildren()) {
            Collision e = (Collision) c.entity;
            Resource vcr = e.vcr;
            if (e.active == version && e.colliding == target || e.active == target && e.colliding == version) {
                e.resolved = !undo;
                if (!undo && !oid(vcr).equals(oid(target))) {
                    model.remove(vcr);
                    vcr = model.create(vcr.getParent(), vcr.getName(), Kind.VCR);
                    Versioning.attach(vcr, new Vcr(e.ws, oid(target)));
                }
                if (!undo) {
                    activate(vcr, target);
                }
                if (!undo && target == e.colliding) {
                    for (Integration i : new Propagation(model).integrations(e.ws)) {
                        if (i.isn == e.isn) {
                            i.activated.add(target);
                        }
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- operations

    private final Model model;

    Propagation(Model model) {
        this.model = model;
    }

    static String oid(Resource r) {
        return r.entity instanceof Version ? ((Version) r.entity).oid : ((Vcr) r.entity).oid;
    }

    static String path(Resource version) {
        return ((Version) version.entity).path;
    }

    /** The list of versions of an activity, propagation list or baseline; null for other resources. */
    static List<Resource> versions(Resource set) {
        Entity e = set.entity;
        return e instanceof Activity ? ((Activity) e).versions : e instanceof PropList
                ? ((PropList) e).versions : e instanceof Baseline ? ((Baseline) e).versions : null;
    }

    /** The versions of an activity, propagation list or baseline, parents first; null for other resources. */
    static List<Resource> versionSet(Resource set) {
        List<Resource> versions = versions(set);
        if (versions == null) {
            return null;
        }
        List<Resource> sorted = new ArrayList<Resource>(versions);
        Collections.sort(sorted, new Comparator<Resource>() {
            public int compare(Resource a, Resource b) {
                return path(a).compareTo(path(b));
            }
        });
        return sorted;
    }

    /** Whether the version a is b or one of the ancestors of b, a version or a working resource. */
    static boolean isAncestor(Resource a, Resource b) {
        if (a == b) {
            return true;
        }
        List<Resource> preds = b.entity instanceof Version ? ((Version) b.entity).preds
                : b.entity instanceof Working ? ((Working) b.entity).preds : new ArrayList<Resource>();
        for (Resource p : preds) {
            if (isAncestor(a, p)) {
                return true;
            }
        }
        return false;
    }

    private static void activate(Resource vcr, Resource version) {
        ((Vcr) vcr.entity).version = version;
        vcr.setContent(version.getContent(), version.getContentType());
    }

    /** The VCR of an object in a workspace (deleted ones included), or null. */
    private Resource vcr(Resource ws, String oid) {
        return Versioning.vcr(model, oid(ws) + "_" + oid);
    }

    /** The first version of an object, following the first predecessors. */
    private static Resource first(Resource version) {
        Resource first = version;
        while (!((Version) first.entity).preds.isEmpty()) {
            first = ((Version) first.entity).preds.get(0);
        }
        return first;
    }

    /** The last of the versions that is one of the object, or null. */
    private static Resource versionOf(List<Resource> versions, String oid) {
        Resource found = null;
        for (Resource v : versions) {
            found = oid(v).equals(oid) ? v : found;
        }
        return found;
    }

    /** The integrations into a workspace (into any for null), by ISN. */
    List<Integration> integrations(Resource ws) {
        List<Integration> result = new ArrayList<Integration>();
        for (Resource r : model.lookup("/int").getChildren()) {
            if (ws == null || ((Integration) r.entity).ws == ws) {
                result.add((Integration) r.entity);
            }
        }
        Collections.sort(result, new Comparator<Integration>() {
            public int compare(Integration a, Integration b) {
                return a.isn - b.isn;
            }
        });
        return result;
    }

    /** The last integration into ws up to the ISN that activated a version of the object, or null. */
    private Integration lastActivation(Resource ws, String oid, int isn) {
        Integration found = null;
        for (Integration i : integrations(ws)) {
            found = i.isn <= isn && versionOf(i.activated, oid) != null ? i : found;
        }
        return found;
    }

    /**
     * The version of an object active in a workspace at an ISN: the one that the last integration
     * up to it activated, or at ISN 0 the first version of the root folder; null if none.
     */
    Resource activeAt(Resource ws, String oid, int isn) {
        Integration i = lastActivation(ws, oid, isn);
        return i != null ? versionOf(i.activated, oid) : oid(ws).equals(oid) ? first(((Vcr) ws.entity).version) : null;
    }

    /** The ISN that activated the version of the object active in ws at the ISN: 0 for the root folder's first, -1 for none. */
    int activatedAt(Resource ws, String oid, int isn) {
        Integration i = lastActivation(ws, oid, isn);
        return i != null ? i.isn : oid(ws).equals(oid) ? 0 : -1;
    }

    /** The version named by &lt;workspace oid&gt;/byintegration/all/&lt;isn&gt;[/&lt;path&gt;], or null. */
    Resource history(String name) {
        String[] part = name.split("/", 5);
        Resource ws = Versioning.vcr(model, part[0] + "_" + part[0]);
        if (ws == null || part.length < 4 || !part[1].equals("byintegration") || !part[2].equals("all")
                || !part[3].matches("\\d{1,9}")) {
            return null;
        }
        List<Resource> objects = model.find(ws, Kind.VCR);
        objects.add(ws);
        for (Resource vcr : objects) {
            Resource v = activeAt(ws, oid(vcr), Integer.parseInt(part[3]));
            if (v != null && path(v).equals(part.length == 5 ? "/" + part[4] : "/")) {
                return v;
            }
        }
        return null;
    }

    /**
     * For each object changed by the integrations into ws with from &lt;= ISN &lt; to, its version
     * active at ISN to - 1, if its path starts with one of include (if any) and none of exclude.
     */
    List<Resource> changes(Resource ws, int from, int to, List<String> include, List<String> exclude) {
        Set<String> oids = new LinkedHashSet<String>();
        for (Integration i : integrations(ws)) {
            for (Resource v : i.isn >= from && i.isn < to ? i.activated : new ArrayList<Resource>()) {
                oids.add(oid(v));
            }
        }
        List<Resource> result = new ArrayList<Resource>();
        for (String oid : oids) {
            Resource v = activeAt(ws, oid, to - 1);
            if (selected(path(v), include, exclude)) {
                result.add(v);
            }
        }
        return result;
    }

    /** Whether a path starts with one of include (if there are any) and none of exclude. */
    static boolean selected(String path, List<String> include, List<String> exclude) {
        boolean selected = include.isEmpty();
        for (String prefix : include) {
            selected |= path.startsWith(prefix);
        }
        for (String prefix : exclude) {
            selected &= !path.startsWith(prefix);
        }
        return selected;
    }

    /**
     * Adds versions to a propagation list: a descendant replaces the list's version of its
     * object, an ancestor is left out. Returns the versions unrelated to the list's version of
     * their object, which are left out too.
     */
    static List<Resource> add(PropList list, List<Resource> versions) {
        List<Resource> colliding = new ArrayList<Resource>();
        for (Resource v : versions) {
            Resource old = versionOf(list.versions, oid(v));
            if (old == null) {
                list.versions.add(v);
            } else if (isAncestor(old, v)) {
                list.versions.set(list.versions.indexOf(old), v);
            } else if (!isAncestor(v, old)) {
                colliding.add(v);
            }
        }
        return colliding;
    }

    /** Whether the version set has been integrated into the workspace. */
    private boolean integrated(Resource ws, Resource source) {
        for (Integration i : integrations(ws)) {
            if (i.source == source) {
                return true;
            }
        }
        return false;
    }

    /** Creates the record of an integration into ws at its next ISN. */
    Integration record(Resource ws, Resource source, String creator) {
        Workspace w = (Workspace) ws.entity;
        w.lastIsn++;
        Resource node = model.create(model.lookup("/int"), w.oid + "_" + w.lastIsn, Kind.INTEGRATION);
        return Versioning.attach(node, new Integration(ws, source, w.lastIsn, creator));
    }

    /**
     * INTEGRATE of a version set into a workspace with the policy "keep", "force" or null.
     * Returns the collisions; with preview they are not recorded and nothing changes.
     */
    List<Resource> integrate(Resource ws, Resource source, String policy, boolean preview, String creator, long date) {
        List<Resource> versions = versionSet(source);
        if (ws.getKind() != Kind.WORKSPACE || versions == null || source.getProperty(Xml.XCM, "version-set-state").equals("open")) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition",
                    "INTEGRATE needs a closed activity, propagation list or baseline and a workspace"));
        }
        List<Resource[]> steps = new ArrayList<Resource[]>(); // {VCR or null for a new object, version}
        Set<String> newFolders = new LinkedHashSet<String>();
        List<Collision> collisions = new ArrayList<Collision>();
        for (Resource v : versions) {
            Version version = (Version) v.entity;
            Resource vcr = vcr(ws, version.oid);
            if (vcr != null) {
                Resource active = ((Vcr) vcr.entity).version;
                if (isAncestor(active, v) && active != v || !isAncestor(v, active) && "force".equals(policy)) {
                    steps.add(new Resource[] {vcr, v});
                } else if (!isAncestor(v, active) && !"keep".equals(policy)) {
                    collisions.add(new Collision(ws, active, v, vcr, "PredSucc"));
                }
                continue;
            }
            if (version.deleted || version.path.equals("/")) {
                continue;
            }
            String folder = Model.parentPath(version.path);
            Resource parent = model.lookup(ws.getPath() + folder);
            if (!newFolders.contains(folder) && (parent == null || !(parent.entity instanceof Vcr)
                    || !parent.isCollection() || parent.entity.isDeleted())) {
                throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "the folder " + folder + " of "
                        + version.path + " is not in " + ws.getPath() + "; integrate the version set that creates it first"));
            }
            Resource taken = parent == null ? null : parent.getChild(Model.lastSegment(version.path));
            if (taken != null) {
                collisions.add(new Collision(ws, ((Vcr) taken.entity).version, v, taken, "Name"));
            } else if (steps.add(new Resource[] {null, v}) && version.collection) {
                newFolders.add(version.path);
            }
        }
        if (steps.isEmpty() && collisions.isEmpty() && integrated(ws, source)) {
            return new ArrayList<Resource>(); // again, with nothing to change: no new integration
        }
        Integration integration = preview ? null : record(ws, source, creator);
        List<Resource> result = new ArrayList<Resource>();
        Resource folder = model.lookup("/collision");
        for (Collision c : collisions) {
            c.isn = preview ? ((Workspace) ws.entity).lastIsn + 1 : integration.isn;
            Resource node = preview ? new Resource(model, folder, c.name(), Kind.COLLISION)
                    : model.create(folder, c.name(), Kind.COLLISION);
            result.add(Versioning.attach(node, c).node);
        }
        if (preview) {
            return result;
        }
        integration.date = date;
        integration.force = "force".equals(policy);
        for (Resource[] step : steps) {
            Resource vcr = step[0];
            if (vcr == null) {
                Resource parent = model.lookup(ws.getPath() + Model.parentPath(path(step[1])));
                vcr = model.create(parent, Model.lastSegment(path(step[1])), Kind.VCR);
                Versioning.attach(vcr, new Vcr(ws, oid(step[1])));
            }
            activate(vcr, step[1]);
            integration.activated.add(step[1]);
        }
        return result;
    }

    /**
     * The activities that own predecessors of the given activities' versions, or for a new
     * object the first version of its folder in the source workspace, found over at most
     * maxLevel levels (all for 0); predecessors that the target workspace has are not followed.
     */
    List<Resource> intersection(Resource source, Resource target, List<Resource> activities, int maxLevel) {
        List<Resource> needed = new ArrayList<Resource>();
        List<Resource> frontier = new ArrayList<Resource>();
        for (Resource a : activities) {
            frontier.addAll(versionSet(a));
        }
        for (int level = 1; !frontier.isEmpty() && (maxLevel <= 0 || level <= maxLevel); level++) {
            List<Resource> next = new ArrayList<Resource>();
            for (Resource v : frontier) {
                for (Resource p : dependencies(v, source)) {
                    Resource act = ((Version) p.entity).activity;
                    Resource active = target == null ? null : vcr(target, oid(p));
                    if (act != null && !activities.contains(act) && !needed.contains(act)
                            && (active == null || !isAncestor(p, ((Vcr) active.entity).version))) {
                        needed.add(act);
                        next.addAll(versionSet(act));
                    }
                }
            }
            frontier = next;
        }
        return needed;
    }

    private List<Resource> dependencies(Resource v, Resource source) {
        Version version = (Version) v.entity;
        List<Resource> result = new ArrayList<Resource>(version.preds);
        Resource folder = source == null || !result.isEmpty() ? null : model.lookup(source.getPath() + Model.parentPath(version.path));
        if (folder != null && folder.entity instanceof Vcr) {
            result.add(first(((Vcr) folder.entity).version));
        }
        return result;
    }
}
