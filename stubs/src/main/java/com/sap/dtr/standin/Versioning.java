package com.sap.dtr.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.sap.dtr.standin.Dav.HttpError;
import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Resource.Kind;
import com.sap.dtr.standin.Xml.Element;
import com.sap.dtr.standin.Xml.Name;

/**
 * The DTR kinds of the model (dtr-wire.md §6) and the versioning operations on them.
 * <p>
 * A workspace (/ws/.../name) is the root folder of its files; each member is a VCR showing
 * the active version of one object. CHECKOUT puts a working resource under /wr into an
 * activity; below a checked-out folder, PUT, MKCOL and DELETE record changes of its members
 * as further working resources. Checking in the activity creates versions under
 * /vh/&lt;object&gt;/, activates them, raises the workspace's ISN and records an integration
 * under /int. A working resource that is not based on the active version (PredSucc), or a new
 * member whose name has been taken meanwhile (Name), gives a collision under /collision
 * instead. A collision is open while its working resource is checked out, is not discarded
 * and does not have the active version among its predecessors; its name shows its state.
 * Integrations between workspaces, propagation lists, baselines and fusions are in {@link Propagation}.
 */
final class Versioning {

    static final Name OID = Name.xcm("oid");
    static final Name RESOURCEID = Name.xcm("resourceid");
    static final Name PATH = Name.xcm("path");
    static final Name IS_FUSION = Name.xcm("is-fusion");
    static final Name LAST_ISN = Name.xcm("last-isn");
    static final Name ISN = Name.xcm("isn");
    static final Name ORIGINATOR = Name.xcm("originator");
    static final Name OPEN_COLLISION_COUNT = Name.xcm("open-collision-count");
    static final Name VERSION_SET_STATE = Name.xcm("version-set-state");
    static final Name SEQUENCE_NUMBER = Name.xcm("sequence-number");
    static final Name CREATOR_WORKSPACE = Name.xcm("creator-workspace");
    static final Name ACTIVITY_CONTENT_SET = Name.xcm("activity-content-set");
    static final Name SOURCE_VSET = Name.xcm("source-vset");
    static final Name INTEGRATION_OPTIONS = Name.xcm("integration-options");
    static final Name ACTIVE_VERSION = Name.xcm("active-version");
    static final Name COLLIDING_VERSION = Name.xcm("colliding-version");
    static final Name VCR = Name.xcm("vcr");
    static final Name COLLISION_TYPE = Name.xcm("collision-type");
    static final Name COLLISION_STATE = Name.xcm("collision-state");
    static final Name VERSION_SET = Name.xcm("version-set");
    static final Name WORKSPACE = Name.dav("workspace");
    static final Name OWNER = Name.dav("owner");
    static final Name CREATOR_DISPLAYNAME = Name.dav("creator-displayname");
    static final Name CHECKED_IN = Name.dav("checked-in");
    static final Name CHECKED_OUT = Name.dav("checked-out");
    static final Name VERSION_NAME = Name.dav("version-name");
    static final Name PREDECESSOR_SET = Name.dav("predecessor-set");
    static final Name ACTIVITY_SET = Name.dav("activity-set");
    static final Name ACTIVITY_CHECKOUT_SET = Name.dav("activity-checkout-set");
    static final Name ACTIVITY_VERSION_SET = Name.dav("activity-version-set");

    /** The state of a node of one of the DTR kinds; it computes the node's own live properties. */
    abstract static class Entity {
        /** The resource id; an imported version or version set keeps the one it has in its repository. */
        String id = Model.newId();
        Resource node;

        boolean isCollection() {
            return false;
        }

        boolean isDeleted() {
            return false;
        }

        boolean hasContent() {
            return false;
        }

        abstract void properties(Map<Name, Element> p);

        /** Whether PROPPATCH of the live property n is decided by {@link #checkPatch}. */
        boolean patches(Name n) {
            return false;
        }

        /** null if the setting is allowed, otherwise the reason. */
        String checkPatch(Name n, Element value) {
            return null;
        }

        void patch(Name n, Element value) {
        }
    }

    /** A version-controlled resource: the workspace's view of the active version of an object. */
    static class Vcr extends Entity {
        Resource ws;
        final String oid;
        Resource version;

        Vcr(Resource ws, String oid) {
            this.ws = ws;
            this.oid = oid;
        }

        Version active() {
            return (Version) version.entity;
        }

        boolean isCollection() {
            return active().collection;
        }

        boolean isDeleted() {
            return active().deleted;
        }

        boolean hasContent() {
            return true;
        }

        void properties(Map<Name, Element> p) {
            Resource.put(p, OID, oid);
            Resource.put(p, PATH, active().path);
            hrefs(p, WORKSPACE, ws);
            hrefs(p, CHECKED_IN, version);
            Propagation.fusion(p, node, active().fusion);
        }
    }

    /** A workspace; it is also the VCR of its root folder, whose object id is the workspace's. */
    static final class Workspace extends Vcr {
        final String creator;
        int lastIsn;
        /** open, restricted or closed (ADMINOPERATION, PROPPATCH); only an open workspace takes checkouts. */
        String state = "open";

        Workspace(String creator) {
            super(null, Model.newId());
            this.creator = creator;
        }

        void properties(Map<Name, Element> p) {
            super.properties(p);
            Resource.put(p, PATH, node.getPath());
            Resource.put(p, RESOURCEID, oid);
            Resource.put(p, LAST_ISN, Integer.toString(lastIsn));
            Resource.put(p, VERSION_SET_STATE, state);
            Resource.put(p, ORIGINATOR, creator);
            Resource.put(p, OWNER, creator);
            int open = 0;
            for (Resource c : node.getModel().lookup("/collision").getChildren()) {
                open += ((Collision) c.entity).ws == node && ((Collision) c.entity).open() ? 1 : 0;
            }
            Resource.put(p, OPEN_COLLISION_COUNT, Integer.toString(open));
            Propagation.workspaceProperties(p, node);
            Resource.put(p, Transfer.OWNER_REPOSITORYID, node.getModel().getRepositoryId());
        }

        /** XCM:version-set-state: open, restricted (replication targets and proxies) or closed; only open ones take checkouts. */
        boolean patches(Name n) {
            return n.equals(VERSION_SET_STATE);
        }

        String checkPatch(Name n, Element value) {
            return value != null && value.text().trim().matches("open|restricted|closed") ? null
                    : "XCM:version-set-state is open, restricted or closed";
        }

        void patch(Name n, Element value) {
            state = value.text().trim();
        }
    }

    /** A version or a working resource: a file or folder, possibly deleted; its content is the node's. */
    abstract static class Item extends Entity {
        boolean collection;
        boolean deleted;
        boolean fusion;

        boolean isCollection() {
            return collection;
        }

        boolean isDeleted() {
            return deleted;
        }

        boolean hasContent() {
            return true;
        }
    }

    /** A checked-in version of an object. */
    static final class Version extends Item {
        final Resource ws;
        final String oid;
        final String path;
        final List<Resource> preds;
        final Resource activity;
        final String creator;
        final int seq;

        Version(Resource ws, String oid, String path, boolean collection, boolean deleted, List<Resource> preds,
                Resource activity, String creator, int seq) {
            this.ws = ws;
            this.oid = oid;
            this.path = path;
            this.collection = collection;
            this.deleted = deleted;
            this.preds = preds;
            this.activity = activity;
            this.creator = creator;
            this.seq = seq;
        }

        void properties(Map<Name, Element> p) {
            Resource.put(p, OID, oid);
            Resource.put(p, RESOURCEID, id);
            Resource.put(p, PATH, path);
            Resource.put(p, SEQUENCE_NUMBER, Integer.toString(seq));
            Resource.put(p, VERSION_NAME, branch() + "_" + seq);
            hrefs(p, PREDECESSOR_SET, preds.toArray(new Resource[0]));
            if (activity != null) {
                hrefs(p, ACTIVITY_SET, activity);
            }
            Resource.put(p, CREATOR_WORKSPACE, Model.hrefFor(ws.getPath()));
            Resource.put(p, OWNER, creator);
            Propagation.fusion(p, node, fusion);
        }

        /** The id of the branch the version is on: one per object and workspace. */
        String branch() {
            byte[] key = (((Vcr) ws.entity).oid + "_" + oid).getBytes(StandardCharsets.UTF_8);
            return UUID.nameUUIDFromBytes(key).toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        }
    }

    /**
     * A working resource: a checked-out VCR (under /wr), or below a checked-out folder a change
     * of a member, with vcr null for a new member.
     */
    static final class Working extends Item {
        final Resource activity;
        Resource vcr;
        Resource base;
        final List<Resource> preds = new ArrayList<Resource>();
        boolean discarded;

        Working(Resource activity, Resource vcr, boolean collection) {
            this.activity = activity;
            this.vcr = vcr;
            this.base = vcr == null ? null : ((Vcr) vcr.entity).version;
            this.collection = collection;
            if (base != null) {
                preds.add(base);
                deleted = base.entity.isDeleted();
                fusion = ((Item) base.entity).fusion;
            }
        }

        /** Whether checkin makes a version of it: files always, folders when new or (un)deleted. */
        boolean counts() {
            return !collection || base == null || deleted != base.entity.isDeleted();
        }

        Resource ws() {
            return ((Activity) activity.entity).ws;
        }

        /** The path relative to the workspace. */
        String path() {
            Entity parent = node.getParent().entity;
            if (!(parent instanceof Working)) {
                return ((Vcr) vcr.entity).active().path;
            }
            String parentPath = ((Working) parent).path();
            return (parentPath.equals("/") ? "" : parentPath) + "/" + node.getName();
        }

        void properties(Map<Name, Element> p) {
            Resource.put(p, RESOURCEID, id);
            if (vcr != null) {
                Resource.put(p, OID, ((Vcr) vcr.entity).oid);
            }
            Resource.put(p, PATH, path());
            hrefs(p, WORKSPACE, ws());
            hrefs(p, ACTIVITY_SET, activity);
            hrefs(p, PREDECESSOR_SET, preds.toArray(new Resource[0]));
            if (base != null) {
                hrefs(p, CHECKED_OUT, base);
            }
            Resource.put(p, OWNER, ((Activity) activity.entity).creator);
            Propagation.fusion(p, node, fusion);
        }

        boolean patches(Name n) {
            return n.equals(Resource.DELETED) || n.equals(PREDECESSOR_SET);
        }

        String checkPatch(Name n, Element value) {
            if (value == null) {
                return n.local + " cannot be removed";
            }
            if (n.equals(Resource.DELETED)) {
                return value.text().trim().matches("[TF]") ? null : "XCM:deleted must be T or F";
            }
            for (Element href : value.elements()) {
                String path = Model.pathOfHref(href.text());
                Resource v = path == null ? null : node.getModel().lookup(path);
                if (v == null || v.getKind() != Kind.VERSION) {
                    return "not a version: " + href.text();
                }
            }
            return null;
        }

        void patch(Name n, Element value) {
            if (n.equals(Resource.DELETED)) {
                deleted = value.text().trim().equals("T");
                return;
            }
            preds.clear();
            for (Element href : value.elements()) {
                preds.add(node.getModel().lookup(Model.pathOfHref(href.text())));
            }
        }
    }

    /** An activity: open until checked in or closed; bound to a workspace by its first checkout. */
    static final class Activity extends Entity {
        final String creator;
        Resource ws;
        boolean open = true;
        int isn;
        final List<Resource> wrs = new ArrayList<Resource>();
        final List<Resource> versions = new ArrayList<Resource>();
        /** The DISCARDs recorded in the activity: {discarded, target}. */
        final List<Resource[]> discards = new ArrayList<Resource[]>();

        Activity(String creator) {
            this.creator = creator;
        }

        /** The working resources with the changes below them, parents first. */
        List<Resource> content() {
            List<Resource> all = new ArrayList<Resource>();
            for (Resource wr : wrs) {
                all.addAll(wr.getModel().find(wr, Kind.WORKING_RESOURCE));
            }
            return all;
        }

        void properties(Map<Name, Element> p) {
            Resource.put(p, VERSION_SET_STATE, open ? "open" : "closed");
            if (ws != null) {
                hrefs(p, WORKSPACE, ws);
            }
            hrefs(p, ACTIVITY_CHECKOUT_SET, wrs.toArray(new Resource[0]));
            hrefs(p, ACTIVITY_CONTENT_SET, content().toArray(new Resource[0]));
            hrefs(p, ACTIVITY_VERSION_SET, versions.toArray(new Resource[0]));
            hrefs(p, VERSION_SET, versions.toArray(new Resource[0]));
            Resource.put(p, CREATOR_DISPLAYNAME, creator);
            Resource.put(p, OWNER, creator);
            Resource.put(p, OID, id);
            Resource.put(p, RESOURCEID, id);
            if (isn > 0) {
                Resource.put(p, ISN, Integer.toString(isn));
            }
        }

        boolean patches(Name n) {
            return n.equals(VERSION_SET_STATE);
        }

        String checkPatch(Name n, Element value) {
            if (value == null || !value.text().trim().equals("closed")) {
                return "an activity can only be closed";
            }
            return wrs.isEmpty() ? null : "the activity has checked-out resources";
        }

        void patch(Name n, Element value) {
            open = false;
        }
    }

    /** The record of an activity's checkin into a workspace, at the ISN it created. */
    static final class Integration extends Entity {
        final Resource ws;
        final Resource source;
        final int isn;
        final String creator;
        /** The versions it activated, the integration date and whether it was forced. */
        final List<Resource> activated = new ArrayList<Resource>();
        long date = System.currentTimeMillis();
        boolean force;

        Integration(Resource ws, Resource source, int isn, String creator) {
            this.ws = ws;
            this.source = source;
            this.isn = isn;
            this.creator = creator;
        }

        void properties(Map<Name, Element> p) {
            hrefs(p, SOURCE_VSET, source);
            hrefs(p, WORKSPACE, ws);
            Resource.put(p, ISN, Integer.toString(isn));
            Resource.put(p, CREATOR_DISPLAYNAME, creator);
            Resource.put(p, Resource.GETLASTMODIFIED, Model.httpDate(date));
            Element options = new Element(INTEGRATION_OPTIONS);
            p.put(INTEGRATION_OPTIONS, force ? options.add(new Element("x", "force-integrate")) : options);
            Resource.put(p, OID, id);
        }
    }

    /**
     * A checkin collision between a working resource and the active version of its VCR, or an
     * integration collision between an integrated version and the active one (see {@link Propagation}).
     */
    static final class Collision extends Entity {
        final Resource ws;
        final Resource active;
        final Resource colliding;
        final Resource vcr;
        final String type;
        /** For an integration collision: its ISN, and whether a DISCARD has resolved it. */
        int isn;
        boolean resolved;

        Collision(Resource ws, Resource active, Resource colliding, Resource vcr, String type) {
            this.ws = ws;
            this.active = active;
            this.colliding = colliding;
            this.vcr = vcr;
            this.type = type;
        }

        boolean open() {
            if (!(colliding.entity instanceof Working)) {
                return !resolved && !Propagation.isAncestor(colliding, ((Vcr) vcr.entity).version);
            }
            Working w = (Working) colliding.entity;
            return colliding.attached() && !w.discarded && !w.preds.contains(active);
        }

        /**
         * The name the console also builds: &lt;ws oid&gt;_&lt;isn&gt;_&lt;active&gt;_&lt;colliding&gt;_&lt;state&gt;_&lt;type&gt;,
         * with ISN 0 for a checkin collision.
         */
        String name() {
            return ((Vcr) ws.entity).oid + "_" + isn + "_" + active.entity.id + "_" + colliding.entity.id + "_"
                    + (open() ? "open" : "closed") + "_" + type;
        }

        void properties(Map<Name, Element> p) {
            hrefs(p, WORKSPACE, ws);
            hrefs(p, ACTIVE_VERSION, active);
            hrefs(p, COLLIDING_VERSION, colliding);
            hrefs(p, VCR, vcr);
            Resource.put(p, COLLISION_TYPE, type);
            Resource.put(p, COLLISION_STATE, open() ? "open" : "closed");
            Resource.put(p, ISN, Integer.toString(isn));
        }
    }

    static void hrefs(Map<Name, Element> p, Name n, Resource... resources) {
        Element e = new Element(n);
        for (Resource r : resources) {
            e.add(Xml.href(r.getPath()));
        }
        p.put(n, e);
    }

    /** The VCR named by /vcr/&lt;workspace oid&gt;_&lt;object oid&gt; (deleted ones included), or null. */
    static Resource vcr(Model model, String ids) {
        for (Resource ws : model.find(model.lookup("/ws"), Kind.WORKSPACE)) {
            String wsOid = ((Vcr) ws.entity).oid;
            if (ids.startsWith(wsOid + "_")) {
                for (Resource r : model.find(ws, Kind.VCR)) {
                    if (((Vcr) r.entity).oid.equals(ids.substring(wsOid.length() + 1))) {
                        return r;
                    }
                }
                return ids.equals(wsOid + "_" + wsOid) ? ws : null;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- operations

    private final Model model;
    private int lastWorkingResource;

    Versioning(Model model) {
        this.model = model;
    }

    static <E extends Entity> E attach(Resource node, E entity) {
        node.entity = entity;
        entity.node = node;
        return entity;
    }

    /** MKWORKSPACE: a workspace whose root folder has a first, empty version. */
    Resource createWorkspace(Resource parent, String name, String user) {
        Resource ws = model.create(parent, name, Kind.WORKSPACE);
        Workspace w = attach(ws, new Workspace(user));
        w.ws = ws;
        w.version = newVersion(ws, w.oid, "/", true, new Resource[0], new ArrayList<Resource>(), null, user);
        return ws;
    }

    /** MKACTIVITY. */
    Resource createActivity(Resource parent, String name, String user) {
        Resource act = model.create(parent, name, Kind.ACTIVITY);
        attach(act, new Activity(user));
        return act;
    }

    /**
     * CHECKOUT of a VCR into an open activity: a new working resource, or the one it has already;
     * based on the given version of the object instead of the active one if it is not null.
     */
    Resource checkout(Resource vcr, Resource act, Resource version) {
        Activity a = (Activity) act.entity;
        Resource ws = ((Vcr) vcr.entity).ws;
        if (!((Workspace) ws.entity).state.equals("open")) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "the workspace is " + ((Workspace) ws.entity).state
                    + ": " + ws.getPath()));
        }
        if (a.ws != null && a.ws != ws) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition",
                    act.getPath() + " belongs to the workspace " + a.ws.getPath()));
        }
        for (Resource wr : a.wrs) {
            if (((Working) wr.entity).vcr == vcr) {
                return wr;
            }
        }
        a.ws = ws;
        Resource wr = change(model.lookup("/wr"), Integer.toString(++lastWorkingResource), act, vcr, vcr.isCollection());
        a.wrs.add(wr);
        if (version != null) {
            Propagation.seed(wr, version);
        }
        return wr;
    }

    /**
     * PUT (collection false) or MKCOL below a checked-out folder: the change of that member,
     * found or added. A PUT on a folder gives 405, a MKCOL on an existing member 409.
     */
    Resource write(Resource parent, String name, boolean collection) {
        Working pw = (Working) parent.entity;
        Resource change = parent.getChild(name);
        Resource vcr = change != null || pw.vcr == null ? null : pw.vcr.getChild(name);
        Resource existing = change != null ? change : vcr;
        if (existing != null && existing.isCollection() != collection
                || existing != null && collection && !existing.entity.isDeleted()) {
            throw new HttpError(collection ? Dav.error(409, Xml.XCM, "name-conflict", "resource already exists: " + name)
                    : Response.text(405, "PUT is not allowed on a collection: " + name));
        }
        if (change == null) {
            change = change(parent, name, pw.activity, vcr, collection);
        }
        ((Working) change.entity).deleted = false;
        return change;
    }

    /**
     * The checked-out folder at path, or null. Below a checked-out folder, an unchanged member
     * folder at any depth gets a working resource on the way, so its members can be changed.
     */
    Resource workingFolder(String path) {
        Resource r = model.lookup(path);
        Resource parent = r != null || path.equals("/") ? null : workingFolder(Model.parentPath(path));
        Resource vcr = parent == null || ((Working) parent.entity).vcr == null ? null
                : ((Working) parent.entity).vcr.getChild(Model.lastSegment(path));
        if (vcr != null && vcr.isCollection() && !vcr.entity.isDeleted()) {
            return change(parent, vcr.getName(), ((Working) parent.entity).activity, vcr, true);
        }
        return r != null && r.getKind() == Kind.WORKING_RESOURCE && r.isCollection() ? r : null;
    }

    /** A new working resource in the activity, with the content of the VCR if there is one. */
    private Resource change(Resource parent, String name, Resource act, Resource vcr, boolean collection) {
        Resource change = model.create(parent, name, Kind.WORKING_RESOURCE);
        attach(change, new Working(act, vcr, collection));
        if (vcr != null) {
            change.setContent(vcr.getContent(), vcr.getContentType());
        }
        return change;
    }

    /** DELETE of a member below a checked-out folder: a new member is dropped, an existing one marked deleted. */
    void delete(Resource parent, String name) {
        Working pw = (Working) parent.entity;
        Resource change = parent.getChild(name);
        if (change != null && ((Working) change.entity).vcr == null) {
            model.remove(change);
            return;
        }
        if (change == null) {
            Resource vcr = pw.vcr == null ? null : pw.vcr.getChild(name);
            if (vcr == null || vcr.entity.isDeleted()) {
                throw new HttpError(Response.text(404, "not found: " + parent.getPath() + "/" + name));
            }
            change = change(parent, name, pw.activity, vcr, vcr.isCollection());
        }
        ((Working) change.entity).deleted = true;
    }

    /** Undoes a checkout (DELETE of /wr/n, REVERT): the working resource and its changes are dropped. */
    void uncheckout(Resource wr) {
        ((Activity) ((Working) wr.entity).activity.entity).wrs.remove(wr);
        model.remove(wr);
    }

    /** REVERT of an activity: all its checkouts are undone; it stays open. */
    void revert(Resource act) {
        for (Resource wr : new ArrayList<Resource>(((Activity) act.entity).wrs)) {
            uncheckout(wr);
        }
    }

    /**
     * CHECKIN of an open activity. Returns the collisions if there are any, and then changes
     * nothing else; otherwise creates and activates the versions, integrates the activity at
     * the next ISN of its workspace, closes it and returns an empty list.
     */
    List<Resource> checkin(Resource act, String user) {
        Activity a = (Activity) act.entity;
        List<Resource> content = a.content();
        List<Resource> collisions = new ArrayList<Resource>();
        for (Resource n : content) {
            Working w = (Working) n.entity;
            Resource vcr = w.vcr;
            String type = "PredSucc";
            if (vcr == null) {
                vcr = parentVcr(n) == null ? null : parentVcr(n).getChild(n.getName());
                type = "Name";
            } else if (!w.counts()) {
                continue;
            }
            Resource active = vcr == null ? null : ((Vcr) vcr.entity).version;
            if (!w.discarded && active != null && !w.preds.contains(active)) {
                collisions.add(collision(a.ws, active, n, vcr, type));
            }
        }
        if (!collisions.isEmpty()) {
            return collisions;
        }
        for (Resource n : content) {
            Working w = (Working) n.entity;
            Resource parentVcr = parentVcr(n);
            if (w.discarded || w.vcr == null && parentVcr == null) {
                continue; // discarded, or below a discarded new folder
            }
            if (w.vcr == null) {
                w.vcr = parentVcr.getChild(n.getName());
                if (w.vcr == null) {
                    w.vcr = model.create(parentVcr, n.getName(), Kind.VCR);
                    attach(w.vcr, new Vcr(a.ws, Model.newId()));
                }
            } else if (!w.counts()) {
                continue;
            }
            Vcr v = (Vcr) w.vcr.entity;
            String path = w.vcr.getPath().substring(a.ws.getPath().length());
            v.version = newVersion(a.ws, v.oid, path, w.collection, new Resource[] {n}, w.preds, act, user);
            w.vcr.setContent(n.getContent(), n.getContentType());
            a.versions.add(v.version);
        }
        for (Resource wr : new ArrayList<Resource>(a.wrs)) {
            uncheckout(wr);
        }
        a.open = false;
        if (a.ws != null) {
            Integration integration = new Propagation(model).record(a.ws, act, user);
            integration.activated.addAll(a.versions);
            a.isn = integration.isn;
        }
        return collisions;
    }

    /** The VCR of the folder a change below a checked-out folder belongs to, or null. */
    private static Resource parentVcr(Resource change) {
        Entity parent = change.getParent().entity;
        return parent instanceof Working ? ((Working) parent).vcr : null;
    }

    /** A new version under /vh/&lt;oid&gt;/, with the content of from[0] if given. */
    private Resource newVersion(Resource ws, String oid, String path, boolean collection, Resource[] from,
            List<Resource> preds, Resource act, String user) {
        Resource history = model.lookup("/vh").getChild(oid);
        if (history == null) {
            history = model.create(model.lookup("/vh"), oid, Kind.COLLECTION);
        }
        boolean deleted = from.length > 0 && from[0].entity.isDeleted();
        Version v = new Version(ws, oid, path.length() == 0 ? "/" : path, collection, deleted,
                new ArrayList<Resource>(preds), act, user, history.getChildren().size() + 1);
        v.fusion = from.length > 0 && ((Item) from[0].entity).fusion;
        Resource node = model.create(history, v.id, Kind.VERSION);
        attach(node, v);
        if (from.length > 0) {
            node.setContent(from[0].getContent(), from[0].getContentType());
        }
        return node;
    }

    /** The collision of a working resource with an active version: the recorded one, or a new one. */
    private Resource collision(Resource ws, Resource active, Resource colliding, Resource vcr, String type) {
        for (Resource c : model.lookup("/collision").getChildren()) {
            Collision e = (Collision) c.entity;
            if (e.active == active && e.colliding == colliding && e.type.equals(type)) {
                return c;
            }
        }
        Collision e = new Collision(ws, active, colliding, vcr, type);
        return attach(model.create(model.lookup("/collision"), e.name(), Kind.COLLISION), e).node;
    }

    /**
     * DISCARD of a version in favour of a target, recorded in an activity: of the two sides of an
     * open collision in the workspace, the working resource gets the active version as
     * predecessor when it wins, and is discarded (left out of its checkin) when it loses.
     * With undo, the activity's earlier discard of that version is taken back. An integration
     * collision is resolved by {@link Propagation#resolve}.
     */
    void discard(Resource version, Resource target, Resource ws, Resource act, boolean undo) {
        Activity a = (Activity) act.entity;
        Resource[] recorded = null;
        for (Resource[] d : a.discards) {
            recorded = d[0] == version && d[1] == target ? d : recorded;
        }
        if (undo ? recorded == null : openCollision(ws, version, target) == null) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", undo
                    ? "the activity has not discarded " + version.getPath() + " in favour of " + target.getPath()
                    : "no open collision between " + version.getPath() + " and " + target.getPath()));
        }
        if (target.entity instanceof Working) {
            List<Resource> preds = ((Working) target.entity).preds;
            if (undo) {
                preds.remove(version);
            } else {
                preds.add(version);
            }
        } else if (version.entity instanceof Working) {
            ((Working) version.entity).discarded = !undo;
        } else {
            Propagation.resolve(model, version, target, undo);
        }
        if (undo) {
            a.discards.remove(recorded);
        } else {
            a.discards.add(new Resource[] {version, target});
        }
    }

    private Resource openCollision(Resource ws, Resource x, Resource y) {
        for (Resource c : model.lookup("/collision").getChildren()) {
            Collision e = (Collision) c.entity;
            if (e.ws == ws && e.open() && (e.active == x && e.colliding == y || e.active == y && e.colliding == x)) {
                return c;
            }
        }
        return null;
    }

    /** Renames the collisions whose state has changed, as their names show it. */
    void refreshCollisions() {
        Resource folder = model.lookup("/collision");
        for (Resource c : folder.getChildren()) {
            String name = ((Collision) c.entity).name();
            if (!name.equals(c.getName())) {
                model.remove(c);
                attach(model.create(folder, name, Kind.COLLISION), c.entity);
            }
        }
    }
}
