package com.sap.dtr.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sap.dtr.standin.Dav.HttpError;
import com.sap.dtr.standin.DtrStandIn.Request;
import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Versioning.Integration;
import com.sap.dtr.standin.Versioning.Vcr;
import com.sap.dtr.standin.Versioning.Version;
import com.sap.dtr.standin.Xml.Element;
import com.sap.dtr.standin.Xml.Name;

/**
 * The console's list-collection REPORT (dtr-wire.md §3.1): a workspace folder and its members
 * in a line format, with the content of the files. It lists the state at an ISN of the
 * workspace (its last one, or the last one integrated by XCM:sync-to-timestamp): in full, or
 * with XCM:isn n only what changed after n. A member changes with the ISN that activated its
 * version there (a checkin or an INTEGRATE, see {@link Propagation}), and with those of its
 * folders, so a deleted folder deletes its members too.
 */
final class ListCollection {

    private final Model model;
    private final Propagation propagation;

    ListCollection(Model model) {
        this.model = model;
        this.propagation = new Propagation(model);
    }

    /** Whether the request is the console's list-collection (its requests carry Fusion-Aware, 001's don't). */
    static boolean isConsoleRequest(Request req, Element body) {
        return body.name.is(Xml.XCM, "list-collection") && req.headers.containsKey("fusion-aware");
    }

    Response report(Element body) {
        Element item = body.first(Xml.XCM, "for") == null ? null : body.first(Xml.XCM, "for").first(Xml.XCM, "item");
        Element href = item == null ? null : item.first(Xml.DAV, "href");
        String path = href == null ? null : Model.pathOfHref(href.text());
        Resource r = path == null ? null : model.lookup(path);
        if (r == null || r.getKind() == Resource.Kind.VCR && r.entity.isDeleted()) {
            throw new HttpError(Response.text(404, "not found: " + (href == null ? "no XCM:for/XCM:item/DAV:href" : href.text())));
        }
        if (!(r.entity instanceof Vcr)) {
            throw new HttpError(Dav.error(409, Xml.XCM, "no-precondition", "not in a workspace: " + r.getPath()));
        }
        Resource ws = ((Vcr) r.entity).ws;
        Element isn = item.first(Xml.XCM, "isn");
        Element time = item.first(Xml.XCM, "sync-to-timestamp");
        Element ret = body.first(Xml.XCM, "return");
        Listing l = new Listing(ws, time == null ? Long.MAX_VALUE : Long.parseLong(time.text().trim()),
                isn == null ? -1 : Integer.parseInt(isn.text().trim()), ret != null && ret.first(Xml.XCM, "hide-deleted") != null);
        int changed = 0;
        boolean deleted = false;
        for (Resource a = r; a != ws; ) {
            a = a.getParent();
            Resource v = l.versionAt(a);
            changed = Math.max(changed, l.changedAt(a));
            deleted |= v != null && v.entity.isDeleted();
        }
        l.walk(r, changed, deleted);
        Collections.reverse(l.deletions); // members before their folders
        Element select = body.first(Xml.XCM, "select");
        Element prop = select == null ? null : select.first(Xml.DAV, "prop");
        List<Element> props = prop == null ? new ArrayList<Element>() : prop.elements();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Resource[] e : l.entries) {
            entry(out, e, false, props);
        }
        for (Resource[] e : l.deletions) {
            entry(out, e, true, props);
        }
        write(out, "246 end of list\r\n");
        Response response = Response.bytes(200, "text/plain; charset=UTF-8", out.toByteArray());
        response.headers.put("sequence-number", Integer.toString(l.seq));
        return response;
    }

    /** The members of a folder at the listing's ISN, with what changed since the ISN asked for. */
    private final class Listing {
        final Resource ws;
        final int seq;
        final int since;
        final boolean hideDeleted;
        /** {VCR, version} pairs, in tree order. */
        final List<Resource[]> entries = new ArrayList<Resource[]>();
        final List<Resource[]> deletions = new ArrayList<Resource[]>();

        Listing(Resource ws, long time, int since, boolean hideDeleted) {
            this.ws = ws;
            int last = 0;
            for (Integration i : propagation.integrations(ws)) {
                last = i.date <= time ? Math.max(last, i.isn) : last;
            }
            this.seq = last;
            this.since = since;
            this.hideDeleted = hideDeleted;
        }

        /** Adds the VCR and its members; changed is the last ISN that changed its folders, deleted whether one is deleted. */
        void walk(Resource vcr, int changed, boolean deleted) {
            Resource v = versionAt(vcr);
            if (v == null) {
                return;
            }
            changed = Math.max(changed, changedAt(vcr));
            deleted |= v.entity.isDeleted();
            if (since >= 0 ? changed > since : !(deleted && hideDeleted)) {
                (deleted ? deletions : entries).add(new Resource[] {vcr, v});
            }
            if (v.entity.isCollection()) {
                for (Resource child : vcr.getChildren()) {
                    walk(child, changed, deleted); // the members of a VCR folder are VCRs
                }
            }
        }

        /** The version of the VCR that was active in the workspace at the listing's ISN, or null. */
        Resource versionAt(Resource vcr) {
            return propagation.activeAt(ws, ((Vcr) vcr.entity).oid, seq);
        }

        /** The ISN that activated that version: 0 for the root's first version, -1 for none. */
        int changedAt(Resource vcr) {
            return propagation.activatedAt(ws, ((Vcr) vcr.entity).oid, seq);
        }
    }

    /** One entry: a status line, the property lines, the content length in hex and the content of a live file. */
    private static void entry(ByteArrayOutputStream out, Resource[] e, boolean deleted, List<Element> props) {
        Version v = (Version) e[1].entity;
        write(out, "200 " + Model.encodeHref(Model.hrefFor(e[0].getPath())) + "\r\n\r\n");
        for (Element p : props) {
            String value;
            if (p.name.is(Xml.XCM, "path")) {
                value = v.path;
            } else if (p.name.is(Xml.XCM, "resource-type")) {
                value = e[0].getKind().xcmType;
            } else if (p.name.is(Xml.DAV, "resourcetype")) {
                value = v.collection ? "DAV:collection" : "";
            } else if (p.name.is(Xml.XCM, "deleted")) {
                value = deleted ? "T" : "F";
            } else {
                Element found = e[1].property(p.name);
                value = found == null ? "" : found.text();
            }
            write(out, qName(p.name) + " " + value + "\r\n");
        }
        byte[] content = deleted || v.collection ? new byte[0] : e[1].getContent();
        write(out, "\r\n" + Integer.toHexString(content.length) + "\r\n");
        out.write(content, 0, content.length);
        write(out, "\r\n\r\n");
    }

    private static String qName(Name n) {
        return (n.ns.equals(Xml.DAV) ? "DAV" : n.ns.equals(Xml.XCM) ? "XCM" : n.ns) + ":" + n.local;
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
    }
}
