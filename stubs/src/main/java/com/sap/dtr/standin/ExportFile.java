package com.sap.dtr.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import com.sap.dtr.standin.Propagation.PropList;
import com.sap.dtr.standin.Versioning.Activity;
import com.sap.dtr.standin.Versioning.Version;
import com.sap.dtr.standin.Xml.Element;

/**
 * The stand-in's export file: what EXPORT writes and IMPORT reads (dtr-wire.md §3.7).
 * <ul>
 * <li>A 54-byte prefix: {@link #MAGIC} padded to 38 bytes, the header length H at bytes
 * 38–45 and the length of the data (prefix, header and segments) at 46–53, both big-endian.</li>
 * <li>The header XML (H bytes): {@code <export>} with {@code <versionSet id="<GUID>" .../>},
 * one {@code <workspace>} per workspace the versions or the version set belong to, and one
 * {@code <version>} per version, whose content lies at offset (from the end of the header)
 * and length.</li>
 * <li>The segments, in the record layout the console's analyzeExportFile reads: pvcElement
 * (the versions and their predecessor relations), knownDevlines (the workspaces) and
 * modelElement (the version set, then each version with its content as blob).</li>
 * <li>The catalog: {@code <?xml version="1.0" encoding="UTF-8"?><catalog>} with one
 * {@code <segment type="..." offset="..."/>} per segment (offsets without checksums).</li>
 * </ul>
 * An 8-byte big-endian CRC32 follows every 1 MiB of bytes and the data before the catalog;
 * the CRC of the first MiB starts empty, those of the later ones start with {@link #SEED}.
 */
final class ExportFile {

    static final String MAGIC = "DTR stand-in export file";
    static final byte[] SEED = "DCF68E99-B34D-47A1-8F8F-B18F2AE8E250".getBytes(StandardCharsets.UTF_8);
    private static final int CHUNK = 1024 * 1024;
    private static final int PREFIX = 54;

    private final Model model;
    /** The export's substitutions: PVC:USER_NAME, PVC:REPOSITORY_ID and PVC:REPOSITORY_NAME. */
    private final Map<String, String> substitutions;

    ExportFile(Model model, Map<String, String> substitutions) {
        this.model = model;
        this.substitutions = substitutions;
    }

    // ------------------------------------------------------------- writing

    /** The export file of a closed activity or propagation list with its versions. */
    byte[] write(Resource set, List<Resource> versions) throws IOException {
        Map<String, Resource> workspaces = new LinkedHashMap<String, Resource>();
        Resource base = base(set);
        if (base != null) {
            workspaces.put(Propagation.oid(base), base);
        }
        for (Resource v : versions) {
            workspaces.put(Propagation.oid(((Version) v.entity).ws), ((Version) v.entity).ws);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int[] offsets = new int[3];
        out.writeInt(versions.size());
        int relations = 0;
        for (Resource v : versions) {
            Version e = (Version) v.entity;
            relations += e.preds.size();
            fields(out, id(e.oid), 0, "1", e.collection ? 2 : 1, 0, id(e.id), id(e.oid), id(e.branch()), e.seq, 0,
                    e.deleted ? 1 : 0, user(e.creator), v.getCreated(), v.getModified(), 0, e.fusion ? 1 : 0);
        }
        out.writeInt(relations);
        for (Resource v : versions) {
            Version e = (Version) v.entity;
            for (Resource p : e.preds) {
                Version pe = (Version) p.entity;
                fields(out, id(Model.newId()), id(set.entity.id), id(set.entity.id), id(e.oid), id(pe.id), id(pe.branch()), pe.seq,
                        id(e.id), id(e.branch()), e.seq, 1, 0, user(e.creator), v.getCreated(), null, id(set.entity.id), null, user(e.creator));
            }
        }
        offsets[1] = out.size();
        out.writeInt(workspaces.size());
        for (Resource ws : workspaces.values()) {
            fields(out, id(Propagation.oid(ws)), ws.getModified(), id(repository(ws)), substitute("PVC:REPOSITORY_NAME", "DTR"),
                    ws.getPath());
        }
        offsets[2] = out.size();
        out.writeInt(1);
        model(out, set.entity.id, 3, set, set.getPath(), false, null);
        out.writeInt(versions.size());
        Element header = header(set, versions, workspaces);
        for (int i = 0; i < versions.size(); i++) {
            Resource v = versions.get(i);
            Version e = (Version) v.entity;
            model(out, e.id, e.collection ? 2 : 1, v, e.path, e.deleted, id(Resource.md5(v.getContent())));
            fields(out, ByteBuffer.allocate(4).putInt(v.getContent().length).array());
            header.elements().get(1 + workspaces.size() + i).attribute("offset", Integer.toString(out.size()))
                    .attribute("length", Integer.toString(v.getContent().length));
            out.write(v.getContent());
            fields(out, (Object) null);
        }
        byte[] xml = Xml.toBytes(header);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(Arrays.copyOf(MAGIC.getBytes(StandardCharsets.US_ASCII), 38));
        int length = PREFIX + xml.length + out.size();
        file.write(ByteBuffer.allocate(16).putLong(xml.length).putLong(length).array());
        file.write(xml);
        bytes.writeTo(file);
        StringBuilder catalog = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><catalog>");
        String[] types = {"pvcElement", "knownDevlines", "modelElement"};
        for (int i = 0; i < 3; i++) {
            catalog.append("<segment type=\"").append(types[i]).append("\" offset=\"").append(PREFIX + xml.length + offsets[i]).append("\"/>");
        }
        file.write(catalog.append("</catalog>").toString().getBytes(StandardCharsets.US_ASCII));
        return checksummed(file.toByteArray(), length);
    }

    /** The header XML; the version elements get their content's offset and length later. */
    private Element header(Resource set, List<Resource> versions, Map<String, Resource> workspaces) {
        Element export = new Element("", "export");
        Element vs = export.child("", "versionSet").attribute("id", guid(set.entity.id)).attribute("resourceid", set.entity.id)
                .attribute("type", set.getKind().xcmType).attribute("path", set.getPath());
        Resource base = base(set);
        vs.attribute("workspace", base == null ? "" : Propagation.oid(base));
        if (set.entity instanceof Activity) {
            vs.attribute("creator", user(((Activity) set.entity).creator)).attribute("isn", Integer.toString(((Activity) set.entity).isn));
        } else {
            PropList l = (PropList) set.entity;
            vs.attribute("creator", user(l.creator)).attribute("from", Integer.toString(l.from)).attribute("to", Integer.toString(l.to))
                    .attribute("materialized", l.materialized ? "T" : "F");
        }
        for (Resource ws : workspaces.values()) {
            export.child("", "workspace").attribute("oid", Propagation.oid(ws)).attribute("repository", repository(ws))
                    .attribute("path", ws.getPath());
        }
        for (Resource v : versions) {
            Version e = (Version) v.entity;
            StringBuilder preds = new StringBuilder();
            for (Resource p : e.preds) {
                preds.append(preds.length() == 0 ? "" : " ").append(p.entity.id);
            }
            export.child("", "version").attribute("id", e.id).attribute("oid", e.oid).attribute("path", e.path)
                    .attribute("seq", Integer.toString(e.seq)).attribute("creator", user(e.creator))
                    .attribute("workspace", Propagation.oid(e.ws)).attribute("activity", e.activity == null ? "" : e.activity.getPath())
                    .attribute("activityId", e.activity == null ? "" : e.activity.entity.id).attribute("collection", flag(e.collection))
                    .attribute("deleted", flag(e.deleted)).attribute("fusion", flag(e.fusion))
                    .attribute("type", v.getContentType() == null ? "" : v.getContentType()).attribute("preds", preds.toString());
        }
        return export;
    }

    /** A modelElement record: the resource's id, type, name, folder, dates, content type, length, deletion, depth and MD5. */
    private void model(DataOutputStream out, String id, int type, Resource node, String path, boolean deleted, byte[] md5)
            throws IOException {
        String name = Model.lastSegment(path);
        fields(out, id(id), type, name, Model.parentPath(path), null, null, name, user(node.getProperty(Xml.DAV, "owner")),
                node.getCreated(), node.getModified(), node.getContentType() == null ? "" : node.getContentType(),
                node.getContent().length, "", 0, "", deleted ? 1 : 0, "", null, null, null, null, path.split("/").length - 1, md5, 0, null);
    }

    /** Writes each value as a length-prefixed field: an int, a long, bytes, a string (UTF-8) or an empty field for null. */
    private static void fields(DataOutputStream out, Object... values) throws IOException {
        for (Object v : values) {
            if (v instanceof Integer) {
                out.writeInt(4);
                out.writeInt((Integer) v);
            } else if (v instanceof Long) {
                out.writeInt(8);
                out.writeLong((Long) v);
            } else {
                byte[] b = v == null ? new byte[0] : v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_8) : (byte[]) v;
                out.writeInt(b.length);
                out.write(b);
            }
        }
    }

    /** The file with a CRC32 after every CHUNK bytes and after the first explicit bytes. */
    private static byte[] checksummed(byte[] data, int explicit) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CRC32 crc = new CRC32();
        for (int i = 0; i < data.length;) {
            int end = Math.min(data.length, (i / CHUNK + 1) * CHUNK);
            end = i < explicit && explicit < end ? explicit : end;
            out.write(data, i, end - i);
            crc.update(data, i, end - i);
            i = end;
            if (i % CHUNK == 0 || i == explicit) {
                out.write(ByteBuffer.allocate(8).putLong(crc.getValue()).array(), 0, 8);
            }
            if (i % CHUNK == 0) {
                crc.reset();
                crc.update(SEED, 0, SEED.length);
            }
        }
        return out.toByteArray();
    }

    /** The workspace of an activity or propagation list, or null. */
    static Resource base(Resource set) {
        return set.entity instanceof Activity ? ((Activity) set.entity).ws : ((PropList) set.entity).ws;
    }

    private String user(String name) {
        return substitute("PVC:USER_NAME", name);
    }

    private String repository(Resource ws) {
        String owner = ws.getProperty(Xml.XCM, "workspace-owner-repositoryid");
        return owner.equals(model.getRepositoryId()) ? substitute("PVC:REPOSITORY_ID", owner) : owner;
    }

    private String substitute(String name, String value) {
        return substitutions.containsKey(name) ? substitutions.get(name) : value;
    }

    private static String flag(boolean b) {
        return b ? "T" : "F";
    }

    /** 16 bytes from an id of 32 hex characters (other ids are hashed to 16 bytes). */
    private static byte[] id(String hex) {
        if (!hex.matches("[0-9A-Fa-f]{32}")) {
            hex = Resource.md5(hex.getBytes(StandardCharsets.UTF_8));
        }
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** An id of 32 hex characters as a GUID of 36: 8-4-4-4-12. */
    static String guid(String id) {
        return id.replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
    }

    // ------------------------------------------------------------- reading

    /** The data of an export file (prefix, header and segments), or null if it is none or its checksums fail. */
    static byte[] data(byte[] file) {
        if (file.length < PREFIX || !new String(file, 0, MAGIC.length(), StandardCharsets.US_ASCII).equals(MAGIC)) {
            return null;
        }
        long length = ByteBuffer.wrap(file, 46, 8).getLong();
        if (length < PREFIX || length > file.length) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CRC32 crc = new CRC32();
        for (int r = 0; out.size() < length;) {
            int n = (int) Math.min(length - out.size(), CHUNK - out.size() % CHUNK);
            if (r + n + 8 > file.length) {
                return null;
            }
            out.write(file, r, n);
            crc.update(file, r, n);
            if (ByteBuffer.wrap(file, r + n, 8).getLong() != crc.getValue()) {
                return null;
            }
            r += n + 8;
            if (out.size() % CHUNK == 0) {
                crc.reset();
                crc.update(SEED, 0, SEED.length);
            }
        }
        return out.toByteArray();
    }

    /** The header XML of the data, or null if it is not the stand-in's. */
    static Element header(byte[] data) {
        long length = ByteBuffer.wrap(data, 38, 8).getLong();
        try {
            Element e = length > data.length - PREFIX ? null : Xml.parse(Arrays.copyOfRange(data, PREFIX, PREFIX + (int) length));
            return e != null && e.name.local.equals("export") && e.first("", "versionSet") != null ? e : null;
        } catch (IllegalArgumentException x) {
            return null;
        }
    }

    /** The content of a version element of the header: its bytes after the header. */
    static byte[] content(byte[] data, Element version) {
        int start = PREFIX + (int) ByteBuffer.wrap(data, 38, 8).getLong() + Integer.parseInt(version.attribute("offset"));
        return Arrays.copyOfRange(data, start, start + Integer.parseInt(version.attribute("length")));
    }
}
