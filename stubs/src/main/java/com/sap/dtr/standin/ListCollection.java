package com.sap.dtr.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.sap.dtr.standin.Dav.HttpError;
import com.sap.dtr.standin.DtrStandIn.Response;
import com.sap.dtr.standin.Resource.Kind;
import com.sap.dtr.standin.Xml.Element;
import com.sap.dtr.standin.Xml.Name;

/**
 * The console's list-collection REPORT (dtr-wire.md §3.1) in its full form: the live state of
 * a workspace folder and everything below it, with the content of the files, as the syncing of
 * copyAsFusion, replaceByFusion and mkfusion reads it. Listings of changes since an ISN or up to
 * a time are not implemented.
 */
final class ListCollection {

    private ListCollection() {
    }

    static Response report(Model model, Element body) {
        Element item = body.first(Xml.XCM, "for") == null ? null : body.first(Xml.XCM, "for").first(Xml.XCM, "item");
        Element href = item == null ? null : item.first(Xml.DAV, "href");
        Resource r = href == null || Model.pathOfHref(href.text()) == null ? null : model.lookup(Model.pathOfHref(href.text()));
        if (r == null || !(r.entity instanceof Versioning.Vcr) || r.entity.isDeleted()) {
            throw new HttpError(Response.text(404, "not a workspace resource: " + (href == null ? "none" : href.text())));
        }
        if (item.first(Xml.XCM, "isn") != null || item.first(Xml.XCM, "sync-to-timestamp") != null) {
            throw new HttpError(Response.text(400, "the stand-in lists only the full state of a collection"));
        }
        Element select = body.first(Xml.XCM, "select");
        List<Name> names = Dav.names(select == null || select.first(Xml.DAV, "prop") == null
                ? new Element(Xml.DAV, "prop") : select.first(Xml.DAV, "prop"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Resource> entries = model.find(r, Kind.VCR);
        entries.add(0, r);
        for (Resource e : entries) {
            if (e.entity.isDeleted()) {
                continue;
            }
            StringBuilder b = new StringBuilder("200 ").append(Model.hrefFor(e.getPath())).append("\r\n\r\n");
            for (Name n : names) {
                String value = n.equals(Resource.RESOURCETYPE) ? e.isCollection() ? "DAV:collection" : ""
                        : e.getProperty(n.ns, n.local);
                b.append(n.ns.equals(Xml.DAV) ? "DAV:" : "XCM:").append(n.local).append(' ')
                        .append(value == null ? "" : value).append("\r\n");
            }
            byte[] content = e.isCollection() ? new byte[0] : e.getContent();
            b.append("\r\n").append(Integer.toHexString(content.length)).append("\r\n");
            write(out, b.toString());
            out.write(content, 0, content.length);
            write(out, "\r\n\r\n");
        }
        write(out, "246 end of listing\r\n");
        Response response = Response.bytes(200, "text/plain; charset=UTF-8", out.toByteArray());
        response.headers.put("sequence-number", Integer.toString(((Versioning.Workspace) ((Versioning.Vcr) r.entity).ws.entity).lastIsn));
        return response;
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        out.write(bytes, 0, bytes.length);
    }
}
