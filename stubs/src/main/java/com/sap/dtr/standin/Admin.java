package com.sap.dtr.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.sap.dtr.standin.Dav.HttpError;
import com.sap.dtr.standin.DtrStandIn.Request;
import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Resource.Kind;
import com.sap.dtr.standin.Xml.Element;

/**
 * Administration (dtr-wire.md §2, §3.6): ADMINOPERATION, POST start-compression-task, and
 * the generated GETs under /sysconfig, all computed from the model. The admin log records
 * every gc'd and every deleted resource.
 * <p>
 * ADMINOPERATION takes XCM:admin with XCM:gc (one XCM:resource-type or more), XCM:delete or
 * XCM:workspace-set-state (the last two are the protocol library's), and XCM:preview to compute
 * without applying. The console gets gc's count (XCM:resource-count); the library (see
 * Library.sent) a multistatus of the resources concerned.
 * <p>
 * gc collects activities without versions and checkouts that no existing workspace has
 * integrated, propagation lists without versions (DAV:activity-version-set, which they report
 * as activities do) that no existing workspace has integrated, and versioned objects that no
 * workspace holds any more (their workspaces were deleted): their histories under /vh go, and
 * their versions leave the activities, propagation lists and baselines, which may then be
 * collected in turn. The compression task stores
 * identical contents of the versions made so far once (server_statistics.xml, content-store-size).
 */
final class Admin {

    /** One admin log entry. */
    static final class Entry {
        final String id;
        final String type;
        final String operation;
        final String user;
        final long time = System.currentTimeMillis();
        final String path;
        final String comment;

        Entry(String id, String type, String operation, String user, String path, String comment) {
            this.id = id;
            this.type = type;
            this.operation = operation;
            this.user = user;
            this.path = path;
            this.comment = comment;
        }
    }

    /** The object types and operations of the admin log, numbered from 1. */
    private static final List<String> TYPES = Arrays.asList(
            "COLLECTION", "FILE", "WORKSPACE", "ACTIVITY", "PROPAGATION_LIST", "VERSIONED_OBJECT");
    private static final List<String> OPERATIONS = Arrays.asList("DELETE", "GARBAGE_COLLECTION");

    private final Dav dav;
    private final Model model;

    Admin(Dav dav, Model model) {
        this.dav = dav;
        this.model = model;
    }

    /** Whether a GET of the path is answered here rather than from the resource tree. */
    static boolean serves(String path) {
        return path.startsWith("/sysconfig/") || path.startsWith("/system-tools/reports/");
    }

    /** Records the deletion or collection of r in the admin log; call it before r is removed. */
    void log(Resource r, String operation, String user, String comment) {
        boolean history = r.getParent() == model.lookup("/vh");
        String id = history ? r.getName() : r.getProperty(Xml.XCM, "resourceid");
        model.adminLog.add(new Entry(id == null ? "" : id, history ? "VERSIONED_OBJECT" : r.getKind().xcmType,
                operation, user, r.getPath(), comment == null ? "" : comment));
    }

    // --------------------------------------------------------- ADMINOPERATION

    Response operation(Request req, Element admin) {
        boolean preview = admin.first(Xml.XCM, "preview") != null;
        Element gc = admin.first(Xml.XCM, "gc");
        Element delete = admin.first(Xml.XCM, "delete");
        Element setState = admin.first(Xml.XCM, "workspace-set-state");
        Element ms = new Element(Xml.DAV, "multistatus");
        if (gc != null) {
            Element comment = admin.first(Xml.XCM, "shorttext");
            int count = 0;
            for (String type : Reports.texts(gc)) {
                List<Resource> found = collectable(type);
                if (found == null) {
                    throw new HttpError(Response.text(400, "unknown XCM:resource-type: " + type));
                }
                for (Resource r : found) {
                    result(ms, r.getPath(), 200);
                    if (!preview) {
                        collect(r, req.user, comment == null ? null : comment.text().trim());
                    }
                }
                count += found.size();
            }
            if (!Library.sent(req)) {
                Element answer = new Element(Xml.XCM, "admin-response");
                answer.child(Xml.XCM, "resource-count").text(Integer.toString(count));
                return Response.xml(200, answer);
            }
        } else if (delete != null) {
            Resource ws = workspace(delete);
            result(ms, ws.getPath(), preview ? 200 : deleteWorkspace(req, ws));
        } else if (setState != null && setState.first(Xml.XCM, "state") != null) {
            Resource ws = workspace(setState);
            String state = setState.first(Xml.XCM, "state").text().trim();
            if (!state.matches("open|closed")) {
                throw new HttpError(Response.text(400, "XCM:state must be open or closed"));
            }
            if (!preview) {
                ((Versioning.Workspace) ws.entity).state = state;
            }
            result(ms, ws.getPath(), 200);
        } else {
            throw new HttpError(Response.text(400, "expected XCM:gc, XCM:delete or XCM:workspace-set-state"));
        }
        return Response.xml(207, ms);
    }

    /** Logs and removes a collected resource; the versions of a history leave their version sets. */
    private void collect(Resource r, String user, String comment) {
        log(r, "GARBAGE_COLLECTION", user, comment);
        for (String folder : Arrays.asList("/act", "/prop", "/baseline")) {
            for (Resource set : model.lookup(folder).getChildren()) {
                Propagation.versions(set).removeAll(r.getChildren());
            }
        }
        model.remove(r);
    }

    /** The status of a DELETE of the workspace, sent as the request's client. */
    private int deleteWorkspace(Request req, Resource ws) {
        Request sub = new Request("DELETE", Model.hrefFor(ws.getPath()));
        sub.headers.putAll(req.headers);
        sub.user = req.user;
        sub.parseTarget();
        try {
            return dav.handle(sub).status;
        } catch (HttpError e) {
            return e.response.status;
        }
    }

    private Resource workspace(Element operation) {
        Resource ws = dav.target(new Element(Xml.XCM, "operation").add(operation), operation.name.ns, operation.name.local);
        if (ws.getKind() != Kind.WORKSPACE) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "not a workspace: " + ws.getPath()));
        }
        return ws;
    }

    private static void result(Element ms, String path, int status) {
        Element response = ms.child(Xml.DAV, "response").add(Xml.href(path));
        response.child(Xml.DAV, "status").text(Dav.status(status));
    }

    /** The resources gc collects for a resource type, or null for an unknown type. */
    private List<Resource> collectable(String type) {
        List<Resource> found = new ArrayList<Resource>();
        if (type.equals("VERSIONED_OBJECT")) {
            Set<String> held = new HashSet<String>();
            for (Resource ws : model.find(model.lookup("/ws"), Kind.WORKSPACE)) {
                for (Resource vcr : vcrs(ws)) {
                    held.add(((Versioning.Vcr) vcr.entity).oid);
                }
            }
            for (Resource history : model.lookup("/vh").getChildren()) {
                if (!held.contains(history.getName())) {
                    found.add(history);
                }
            }
            return found;
        }
        boolean activities = type.equals("ACTIVITY");
        if (!activities && !type.equals("PROPAGATION_LIST")) {
            return null;
        }
        for (Resource r : model.lookup(activities ? "/act" : "/prop").getChildren()) {
            Element versions = r.property(Versioning.ACTIVITY_VERSION_SET);
            if ((!activities || ((Versioning.Activity) r.entity).wrs.isEmpty())
                    && (versions == null || versions.elements().isEmpty()) && !integrated(r)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Whether an existing workspace has integrated the version set. */
    private boolean integrated(Resource versionSet) {
        for (Resource i : model.lookup("/int").getChildren()) {
            Versioning.Integration e = (Versioning.Integration) i.entity;
            if (e.source == versionSet && e.ws.attached()) {
                return true;
            }
        }
        return false;
    }

    /** The VCRs of a workspace, the workspace (its root folder) first. */
    static List<Resource> vcrs(Resource ws) {
        List<Resource> vcrs = ws.getModel().find(ws, Kind.VCR);
        vcrs.add(0, ws);
        return vcrs;
    }

    // ----------------------------------------------------------- POST, /sysconfig

    Response post(Request req) {
        String form = new String(req.body, StandardCharsets.UTF_8).trim();
        if (!form.equals("command.name=start-compression-task")) {
            throw new HttpError(Response.text(400, "unknown command: " + form));
        }
        model.compressed = System.currentTimeMillis();
        return Response.empty(204);
    }

    Response get(Request req) {
        String p = req.path;
        if (p.startsWith("/system-tools/reports/")) {
            return new CompareReports(model).get(p.substring("/system-tools/reports/".length()), req);
        } else if (p.equals("/sysconfig/registered.properties")) {
            StringBuilder b = new StringBuilder();
            b.append("repository.id=").append(model.getRepositoryId()).append('\n');
            b.append("repository.max-request-content-length=").append(model.getMaxRequestContentLength()).append('\n');
            b.append("repository.users=").append(String.join(",", model.getUsers().keySet())).append('\n');
            for (String f : model.getFunctionalities()) {
                b.append("functionality.").append(f).append("=enabled\n");
            }
            return Response.bytes(200, "text/plain; charset=UTF-8", b.toString().getBytes(StandardCharsets.UTF_8));
        } else if (p.equals("/sysconfig/scheduled_tasks.xml")) {
            Element tasks = new Element(Xml.XCM, "scheduled-tasks");
            Element task = tasks.child(Xml.XCM, "task").attribute("id", "compression");
            text(task, "start-date", Model.httpDate(model.getStartupTime()));
            text(task, "no-of-threads", "1");
            text(task, "max-runtime", "unlimited");
            text(task, "periodicity", "on request");
            text(task, "one-vm-task", "true");
            text(task, "previous-invocation-date", model.compressed == 0 ? "never" : Model.httpDate(model.compressed));
            text(task, "next-invocation-date", "on request");
            return Response.xml(200, tasks);
        } else if (p.equals("/sysconfig/server_statistics.xml")) {
            return statistics();
        } else if (p.startsWith("/sysconfig/adminlogs/")) {
            return adminLogs(p.substring("/sysconfig/adminlogs/".length()));
        } else if (p.equals("/sysconfig/threads.xml")) {
            Element threads = new Element(Xml.XCM, "threads");
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                threads.child(Xml.XCM, "thread").attribute("name", t.getName()).attribute("state", t.getState().toString());
            }
            return Response.xml(200, threads);
        } else if (p.equals("/sysconfig/support/AclRefresh")) {
            String done = "Refresh".equals(req.query.get("command"))
                    ? "Refreshed the ACLs of the users " + String.join(", ", model.getUsers().keySet()) + "." : "";
            String html = "<html><body><font><form method=\"get\"><input type=\"submit\" name=\"command\" value=\"Refresh\"/>"
                    + "</form>" + done + "</font></body></html>\n";
            return Response.bytes(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
        throw new HttpError(Response.text(404, "not found: " + p));
    }

    private static void text(Element parent, String local, String text) {
        parent.child(Xml.XCM, local).text(text);
    }

    private Response statistics() {
        int open = 0;
        int closed = 0;
        for (Resource act : model.lookup("/act").getChildren()) {
            open += ((Versioning.Activity) act.entity).open ? 1 : 0;
            closed += ((Versioning.Activity) act.entity).open ? 0 : 1;
        }
        List<Resource> versions = model.find(model.lookup("/vh"), Kind.VERSION);
        long total = 0;
        long store = 0;
        Set<String> compressed = new HashSet<String>();
        for (Resource v : versions) {
            byte[] content = v.isCollection() ? new byte[0] : v.getContent();
            total += content.length;
            if (v.getCreated() > model.compressed || compressed.add(Resource.md5(content))) {
                store += content.length;
            }
        }
        Element s = new Element(Xml.XCM, "server-statistics");
        text(s, "closed-activities", Integer.toString(closed));
        text(s, "open-activities", Integer.toString(open));
        text(s, "versions", Integer.toString(versions.size()));
        text(s, "working-resources", Integer.toString(model.find(model.lookup("/wr"), Kind.WORKING_RESOURCE).size()));
        text(s, "total-file-size", Long.toString(total));
        text(s, "content-store-size", Long.toString(store));
        text(s, "startup-time", Model.httpDate(model.getStartupTime()));
        text(s, "up-time-millis", Long.toString(System.currentTimeMillis() - model.getStartupTime()));
        return Response.xml(200, s);
    }

    /** adminlogs/&lt;yyyy&gt;/all.xml or adminlogs/&lt;yyyy&gt;/&lt;yyyy&gt;-&lt;mm&gt;.xml: the entries of that year or month (GMT). */
    private Response adminLogs(String name) {
        String[] parts = name.split("/");
        boolean year = parts.length == 2 && parts[1].equals("all.xml");
        if (parts.length != 2 || !parts[0].matches("\\d{4}") || !year && !parts[1].matches(parts[0] + "-\\d{1,2}\\.xml")) {
            throw new HttpError(Response.text(404, "not found: /sysconfig/adminlogs/" + name));
        }
        String month = year ? null : parts[1].substring(5, parts[1].length() - 4);
        Element logs = new Element(Xml.XCM, "admin-logs");
        for (Entry e : model.adminLog) {
            if (!Model.format("yyyy", e.time).equals(parts[0])
                    || month != null && Integer.parseInt(Model.format("MM", e.time)) != Integer.parseInt(month)) {
                continue;
            }
            Element log = logs.child(Xml.XCM, "admin-log");
            text(log, "object-id", e.id);
            text(log, "object-type", Integer.toString(TYPES.indexOf(e.type) + 1));
            text(log, "object-type-name", e.type);
            text(log, "operation-type", Integer.toString(OPERATIONS.indexOf(e.operation) + 1));
            text(log, "operation-type-name", e.operation);
            text(log, "flags", "0");
            text(log, "flags-name", "NONE");
            text(log, "user", e.user);
            text(log, "log-time", Model.httpDate(e.time));
            text(log, "object-name", e.path);
            text(log, "object-display-name", Model.lastSegment(e.path));
            text(log, "comment", e.comment);
        }
        return Response.xml(200, logs);
    }
}
