package com.sap.dtr.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sap.dtr.standin.Dav.HttpError;
import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Resource.Kind;
import com.sap.dtr.standin.Versioning.Version;
import com.sap.dtr.standin.Xml.Element;

/**
 * SEARCH (dtr-wire.md §3.5): the console sends fixed Oracle-dialect queries. Each family is
 * recognised by a part of its text, its parameters (object id, branches, workspace) are read
 * from it, and its rows are computed from the model; any other SQL answers 400.
 * <p>
 * The tables as the model shows them: a version lies on the branch of its object in the
 * workspace that created it (DAV:version-name is &lt;branch&gt;_&lt;seq&gt;); a relation is a
 * predecessor link other than the step to the previous version on the same branch, of type
 * branch for the first version of a branch, else merge; a workspace's version set holds its
 * active versions, an activity's the versions it checked in, and a workspace's history the
 * versions each integration activated. The dumped workspace state leaves folders out.
 */
final class Sql {

    private static final Pattern HEX = Pattern.compile("hextoraw\\('([0-9A-Fa-f]*)'\\)", Pattern.CASE_INSENSITIVE);
    private static final Pattern BRANCH_FROM = Pattern.compile(
            "hextoraw\\('([0-9A-Fa-f]*)'\\) and \\S*seqno >= (\\d+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern LITERAL = Pattern.compile("'((?:[^']|'')*)' as \"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern WORKSPACE = Pattern.compile(
            "DEV_R\\.PATHURI = '((?:[^']|'')*)' AND DEV_R\\.OBJNAME ='((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE);

    private final Model model;
    private final String sql;

    private Sql(Model model, String sql) {
        this.model = model;
        this.sql = sql.trim().replaceAll("\\s+", " ");
    }

    static final String IMS = "http://tssap.dtr.sap.com/ims";
    static final String QUERY = "dtr-ims-query-complete-fetch";
    /** The grammar's URI as a DASL header names it: namespace and local name joined (RFC 5323). */
    static final String GRAMMAR = IMS + QUERY;

    /** Answers a SEARCH body: one DAV:response per row, with an empty href. */
    static Response search(Model model, Element body) {
        Element query = body == null || !body.name.is(Xml.DAV, "searchrequest") ? null
                : body.first(IMS, QUERY);
        List<Map<String, String>> rows = query == null ? null : new Sql(model, query.text()).rows();
        if (rows == null) {
            throw new HttpError(Response.text(400, "SQL not supported by the stand-in: "
                    + (query == null ? "no IMS:dtr-ims-query-complete-fetch" : query.text().trim())));
        }
        Element ms = new Element(Xml.DAV, "multistatus");
        for (Map<String, String> row : rows) {
            Element response = ms.child(Xml.DAV, "response");
            response.child(Xml.DAV, "href");
            List<String> columns = new ArrayList<String>(row.keySet());
            Collections.reverse(columns);
            for (String c : columns) {
                // the console keeps the properties of one propstat unordered, and shows the propstats in reverse
                Element propstat = response.child(Xml.DAV, "propstat");
                propstat.child(Xml.DAV, "prop").child(Xml.XCM, c).text(row.get(c));
                propstat.child(Xml.DAV, "status").text("HTTP/1.1 200 OK");
            }
        }
        return Response.xml(207, ms);
    }

    private boolean has(String part) {
        return sql.toLowerCase(Locale.ENGLISH).contains(part);
    }

    /** The rows of the query, or null if it belongs to no known family. */
    private List<Map<String, String>> rows() {
        Matcher oid = HEX.matcher(sql);
        String object = oid.find() ? oid.group(1).toUpperCase(Locale.ENGLISH) : "";
        if (has("'version' as type")) {
            return versions(object);
        } else if (has("'relation' as type")) {
            return relations(object);
        } else if (has("'conflict' as type")) {
            return conflicts(object);
        } else if (has("'versionsetelement' as type") || has("'history' as type")) {
            return elements(object, has("'history' as type"));
        } else if (has("'integration' as type")) {
            return integrations(object);
        } else if (has("from dav_vcr vcr left outer join dav_resource o_r on (o_r.resourceid=vcr.objectid)")) {
            return missingHistories();
        } else if (has("from pvc_devline dev join dav_resource dev_r")) {
            return workspaceState();
        } else if (has("select successorbrid, successorseqno from pvc_verrelation where")) {
            return successors();
        } else if (has("from pvc_vsetelement vse join pvc_version v on (v.versionid=vse.versionid) join pvc_devline")) {
            return workspacesHolding();
        }
        return null;
    }

    private static Map<String, String> row(String... columnsAndValues) {
        Map<String, String> row = new LinkedHashMap<String, String>();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        return row;
    }

    // ------------------------------------------------------------- the model as tables

    /** The versions of an object, by sequence number. */
    private List<Version> history(String oid) {
        Resource h = oid.length() == 0 ? null : model.lookup("/vh/" + oid);
        List<Version> versions = new ArrayList<Version>();
        for (Resource v : h == null ? new ArrayList<Resource>() : h.getChildren()) {
            versions.add((Version) v.entity);
        }
        Collections.sort(versions, new Comparator<Version>() {
            public int compare(Version a, Version b) {
                return a.seq - b.seq;
            }
        });
        return versions;
    }

    private static String position(Version v) {
        return v.ws.getPath() + "." + v.seq;
    }

    private static String fullPath(Version v) {
        return v.ws.getPath() + (v.path.equals("/") ? "" : v.path);
    }

    /** The relations of the versions: {predecessor, successor}. */
    private static List<Version[]> relations(List<Version> versions) {
        List<Version[]> relations = new ArrayList<Version[]>();
        for (Version v : versions) {
            for (Resource p : v.preds) {
                Version pred = (Version) p.entity;
                if (pred != previousOnBranch(v, versions)) {
                    relations.add(new Version[] {pred, v});
                }
            }
        }
        return relations;
    }

    private static Version previousOnBranch(Version v, List<Version> versions) {
        Version previous = null;
        for (Version x : versions) {
            previous = x.seq < v.seq && x.branch().equals(v.branch()) ? x : previous;
        }
        return previous;
    }

    private static String operation(Version v) {
        return v.deleted ? "delete" : v.preds.isEmpty() ? "create" : "modify";
    }

    private static String modOperation(Version v) {
        return v.deleted ? "3" : v.preds.isEmpty() ? "1" : "2";
    }

    // ------------------------------------------------------------------ vgraph

    private List<Map<String, String>> versions(String oid) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Version v : history(oid)) {
            rows.add(row("TYPE", "Version", "CVersionPosition", position(v), "CState", "closed",
                    "CIsDeleted", v.deleted ? "deleted" : "notDeleted", "CVersionType", "real", "CFullPath", fullPath(v)));
        }
        return rows;
    }

    private List<Map<String, String>> relations(String oid) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        List<Version> versions = history(oid);
        for (Version[] r : relations(versions)) {
            boolean branch = previousOnBranch(r[1], versions) == null;
            rows.add(row("TYPE", "Relation", "CRelationType", branch ? "branch" : "merge",
                    "CPredVersionPosition", position(r[0]), "CSuccVersionPosition", position(r[1]), "CState", "closed",
                    "CVisibleVersionset", r[1].ws.getPath(), "OBJECTID", oid, "OBJTYPE", branch ? "1" : "2",
                    "PREDECESSORBRID", r[0].branch(), "PREDECESSORSEQNO", Integer.toString(r[0].seq),
                    "SUCCESSORBRID", r[1].branch(), "SUCCESSORSEQNO", Integer.toString(r[1].seq)));
        }
        return rows;
    }

    private List<Map<String, String>> conflicts(String oid) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Resource c : model.lookup("/collision").getChildren()) {
            Versioning.Collision e = (Versioning.Collision) c.entity;
            Version active = (Version) e.active.entity;
            Versioning.Working colliding = (Versioning.Working) e.colliding.entity;
            if (active.oid.equals(oid)) {
                boolean name = e.type.equals("Name");
                rows.add(row("TYPE", "Conflict", "CollisionOwnerName", e.ws.getPath(),
                        "CActiveVersionPosition", position(active), "CActiveVersionObjectID", oid,
                        "CCollidingVersionPosition", "null.", "CCollidingVersionObjectID",
                        colliding.vcr == null ? "" : ((Versioning.Vcr) colliding.vcr.entity).oid,
                        "CObjType", name ? "name" : "predSucc", "CObjState", e.open() ? "open" : "closed",
                        "COLLISIONID", e.id, "OWNERVSID", ((Versioning.Vcr) e.ws.entity).oid,
                        "INTEGRATIONVID", active.id, "COLLIDINGVID", colliding.id,
                        "OBJTYPE", name ? "3" : "1", "OBJSTATE", e.open() ? "1" : "2"));
            }
        }
        return rows;
    }

    /**
     * The version set elements holding a version of the object: of the workspaces where it is
     * active and of the activity that made it; or with history, its activations in workspaces.
     */
    private List<Map<String, String>> elements(String oid, boolean history) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Version v : history(oid)) {
            for (Map.Entry<Resource, String> s : (history ? activations(v) : sets(v)).entrySet()) {
                boolean ws = s.getKey().getKind() == Kind.WORKSPACE;
                Map<String, String> r = row("TYPE", history ? "History" : "VersionSetElement",
                        "CVersionPosition", position(v), "CVersionSetName", s.getKey().getPath());
                if (history) {
                    r.put("ACTIVATIONSEQNO", s.getValue());
                }
                r.putAll(row("CVersionSetType", ws ? "Workspace" : "Activity", "CVersionSetState",
                        ws || ((Versioning.Activity) s.getKey().entity).open ? "open" : "closed", "COperationType", operation(v)));
                if (!history) {
                    r.put("CcIsImported", "local");
                }
                r.putAll(row("VERSIONSETID", s.getKey().getProperty(Xml.XCM, "resourceid"), "OBJECTID", oid,
                        "VERSIONID", v.id, "MODOPERATION", modOperation(v)));
                rows.add(r);
            }
        }
        return rows;
    }

    /** The version sets holding the version: the workspaces where it is active, and the activity that made it. */
    private Map<Resource, String> sets(Version v) {
        Map<Resource, String> sets = new LinkedHashMap<Resource, String>();
        for (Resource ws : model.find(model.lookup("/ws"), Kind.WORKSPACE)) {
            for (Resource vcr : Admin.vcrs(ws)) {
                if (((Versioning.Vcr) vcr.entity).version == v.node) {
                    sets.put(ws, null);
                }
            }
        }
        if (v.activity != null && v.activity.attached()) {
            sets.put(v.activity, null);
        }
        return sets;
    }

    /** The workspaces that activated the version, with the ISN; a workspace's first root version is active from 0 on. */
    private Map<Resource, String> activations(Version v) {
        Map<Resource, String> activations = new LinkedHashMap<Resource, String>();
        if (v.activity == null) {
            activations.put(v.ws, "0");
        }
        for (Resource i : model.lookup("/int").getChildren()) {
            Versioning.Integration e = (Versioning.Integration) i.entity;
            if (e.source == v.activity) {
                activations.put(e.ws, Integer.toString(e.isn));
            }
        }
        return activations;
    }

    private List<Map<String, String>> integrations(String oid) {
        TreeMap<String, Map<String, String>> rows = new TreeMap<String, Map<String, String>>();
        for (Resource i : model.lookup("/int").getChildren()) {
            Versioning.Integration e = (Versioning.Integration) i.entity;
            for (Version v : history(oid)) {
                if (e.source == v.activity) {
                    String target = ((Versioning.Vcr) e.ws.entity).oid;
                    rows.put(String.format("%s %08d", target, e.isn), row("TYPE", "Integration",
                            "CWorkspaceName", e.ws.getPath(), "CActivityName", e.source.getPath(),
                            "CVersionPosition", position(v), "CIntegrateOptions", "",
                            "SOURCEVSID", e.source.getProperty(Xml.XCM, "resourceid"), "TARGETVSID", target,
                            "INTEGRATIONSEQNO", Integer.toString(e.isn), "INTEGRATEOPTIONS", "0"));
                }
            }
        }
        return new ArrayList<Map<String, String>>(rows.values());
    }

    // ------------------------------------------------------- checkDB, dws, where

    /** The VCRs whose version history resource /vh/&lt;object id&gt; is missing. */
    private List<Map<String, String>> missingHistories() {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Resource ws : model.find(model.lookup("/ws"), Kind.WORKSPACE)) {
            for (Resource vcr : Admin.vcrs(ws)) {
                String oid = ((Versioning.Vcr) vcr.entity).oid;
                if (model.lookup("/vh/" + oid) == null) {
                    Map<String, String> row = row("OBJECTID", oid, "WORKSPACEID", ((Versioning.Vcr) ws.entity).oid);
                    for (Matcher m = LITERAL.matcher(sql); m.find();) {
                        row.put(m.group(2), m.group(1).replace("''", "'"));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** One row per file of the workspace named by DEV_R.PATHURI and DEV_R.OBJNAME, in folder order. */
    private List<Map<String, String>> workspaceState() {
        Matcher m = WORKSPACE.matcher(sql);
        Resource ws = m.find() ? model.lookup(m.group(1).replace("''", "'") + m.group(2).replace("''", "'")) : null;
        TreeMap<String, Map<String, String>> rows = new TreeMap<String, Map<String, String>>();
        for (Resource vcr : ws == null || ws.getKind() != Kind.WORKSPACE ? new ArrayList<Resource>() : model.find(ws, Kind.VCR)) {
            Resource version = ((Versioning.Vcr) vcr.entity).version;
            Version v = (Version) version.entity;
            if (!v.collection) {
                rows.put(Model.parentPath(v.path) + "/\u0000" + Model.lastSegment(v.path) + "\u0000" + v.oid,
                        row("FullPath", ws.getPath() + v.path, "OBJECTID", v.oid, "VERSIONID", v.id, "CREATORNAME", v.creator,
                        "ACTIVEVERSIONCREATEDIN", v.ws.getPath(), "CONTENTLENGTH", Integer.toString(version.getContent().length),
                        "CONTENTMD5", Resource.md5(version.getContent()), "ISDELETED", v.deleted ? "1" : "0"));
            }
        }
        return new ArrayList<Map<String, String>>(rows.values());
    }

    /**
     * The branches and least sequence numbers of the where part: "= hextoraw('B') and ... &gt;= n"
     * pairs, then the branches of an "in (...)" list with any sequence number.
     */
    private Map<String, Integer> branches() {
        Map<String, Integer> branches = new LinkedHashMap<String, Integer>();
        int in = sql.toLowerCase(Locale.ENGLISH).indexOf(" in (");
        for (Matcher m = BRANCH_FROM.matcher(in < 0 ? sql : sql.substring(0, in)); m.find();) {
            branches.put(m.group(1).toUpperCase(Locale.ENGLISH), Integer.valueOf(m.group(2)));
        }
        for (Matcher m = HEX.matcher(in < 0 ? "" : sql.substring(in)); m.find();) {
            branches.put(m.group(1).toUpperCase(Locale.ENGLISH), 0);
        }
        return branches;
    }

    private static boolean on(Version v, Map<String, Integer> branches) {
        Integer from = branches.get(v.branch());
        return from != null && v.seq >= from;
    }

    /** The successors of the relations whose predecessor is on one of the branches, by sequence number. */
    private List<Map<String, String>> successors() {
        Map<String, Integer> branches = branches();
        List<Version> all = new ArrayList<Version>();
        for (Resource h : model.lookup("/vh").getChildren()) {
            all.addAll(history(h.getName()));
        }
        TreeMap<String, Map<String, String>> rows = new TreeMap<String, Map<String, String>>();
        for (Version[] r : relations(all)) {
            if (on(r[0], branches)) {
                rows.put(String.format("%08d %s", r[1].seq, r[1].id),
                        row("SUCCESSORBRID", r[1].branch(), "SUCCESSORSEQNO", Integer.toString(r[1].seq)));
            }
        }
        return new ArrayList<Map<String, String>>(rows.values());
    }

    /** The workspaces whose active versions include one on the branches. */
    private List<Map<String, String>> workspacesHolding() {
        Map<String, Integer> branches = branches();
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Resource ws : model.find(model.lookup("/ws"), Kind.WORKSPACE)) {
            for (Resource vcr : Admin.vcrs(ws)) {
                if (on((Version) ((Versioning.Vcr) vcr.entity).version.entity, branches)) {
                    rows.add(row("a", ws.getPath()));
                    break;
                }
            }
        }
        return rows;
    }
}
