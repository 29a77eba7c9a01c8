/*
 * Reads a line-oriented list-collection response body and mirrors each entry into a local folder,
 * creating or deleting folders and files. Each action is reported to a SyncListener, and creations
 * carry the sequence number from the response header. The constructor records where each needed
 * property sits within a property block. format then walks the entries. Each entry is a leading
 * line, an ignored line, property lines ending at a blank line, a hexadecimal content length, the
 * content bytes for files, and two trailing lines. A leading line starting with 246 stops the loop
 * and reports syncFinished.
 */
package com.sap.dtr.console.formatters;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.service.SyncListener;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.io.LimitedLengthInputStream;
import com.sap.dtr.console.io.StreamUtil;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Iterator;

public class ListCollectionResponseFormatter {

    private final ICommandLineResponseWriter writer;

    /**
     * These are positions of properties within each block, taken from the order of the
     * PropertyNamesList.
     */
    private int pathPropIndex;

    private int davResTypePropIndex;

    private int xcmResTypePropIndex;

    private int deletedPropIndex;

    private int contentMD5PropIndex;

    private final Path workspacePath;

    private final Path remotePath;

    private final File localFolder;

    private final boolean detailedOutput;

    private final boolean progress;

    private final SyncListener listener;

    private final OkResponse response;

    /**
     * Constructs a ListCollectionResponseFormatter. 
     * @param response The response to be processed.
     * @param writer The CommandLineResponseWriter to write the formatted
     *               response to.
     * @param pl     The list of PropertyNames that describes the format
     *               of a property block in the response.
     * @param workspacePath The workspace path corresponding to the local folder.
     * @param remotePath The remote path that local paths are made relative to.
     * @param localFolder The local folder corresponding to the workspace folder.
     * @param detailedOutput Whether detailed output related to file downlaods should be shown.
     * @param progress Whether progress information related to file downlaods should be shown.
     * @param listener  Listenter for synchronization callbacks.
     */
    public ListCollectionResponseFormatter(OkResponse response, ICommandLineResponseWriter writer, PropertyNamesList pl,
            Path workspacePath, Path remotePath, File localFolder, boolean detailedOutput, boolean progress, SyncListener listener) {
        this.response = response;
        this.writer = writer;
        // Indexes follow iteration order: for [XCM_path, DAV_resourcetype], pathPropIndex is 0 and
        // davResTypePropIndex is 1. A name absent from the list leaves its index at the default of
        // 0.
        int i = 0;
        Iterator ni = pl.iterator();
        while (ni.hasNext()) {
            PropertyName aktName = (PropertyName) ni.next();
            if (aktName.equals(PropertyName.XCM_path)) {
                pathPropIndex = i;
            } else if (aktName.equals(PropertyName.DAV_resourcetype)) {
                davResTypePropIndex = i;
            } else if (aktName.equals(PropertyName.XCM_resource_type)) {
                xcmResTypePropIndex = i;
            } else if (aktName.equals(PropertyName.XCM_deleted)) {
                deletedPropIndex = i;
            } else if (aktName.equals(PropertyName.XCM_content_MD5)) {
                contentMD5PropIndex = i;
            }
            i++;
        }
        this.workspacePath = workspacePath;
        this.remotePath = remotePath;
        this.localFolder = localFolder;
        this.detailedOutput = detailedOutput;
        this.progress = progress;
        this.listener = listener;
    }

    public void format() {
        try {
            // The sequence-number header must hold a decimal integer. It is passed to
            // syncedFolder, syncedFile and syncFinished.
            int sequenceNumber = Integer.parseInt(response.getHeaders().get("sequence-number").value());
            // body must be set before the first readLine, which reads from this field.
            body = response.getBody();
            String line, xcmPath, davResType, xcmResType, contentMD5;
            int contentLength, fileCount, curProp;
            Path relativePath, fullPath;
            File fullLocalPath;
            OutputStream out;
            boolean deleted, lastHadNewline;
            InputStream fileContentStream;
            fileCount = 0;
            lastHadNewline = false;
            while (true) {
                // The flag is reset for every entry, so at the end it only tells whether the last
                // entry printed a line break.
                lastHadNewline = false;

                line = readLine();
                if (line == null) {
                    break;
                }
                // Any leading line starting with 246 ends processing at once, whatever bytes
                // remain in the body.
                if (line.startsWith("246")) {
                    // finished sync
                    listener.syncFinished(sequenceNumber);
                    break;
                }
                line = readLine(); // empty line
                xcmPath = null;
                davResType = null;
                xcmResType = null;
                deleted = false;
                contentMD5 = null;
                curProp = 0;
                // Properties are matched by position: the n-th line, counted from 0, fills the
                // value whose index is n. A blank line ends the block, and end of stream here is
                // an error.
                while (true) {
                    line = readLine();
                    if (line == null) {
                        throw new CommandLineException(
                                Messages.getString("ListCollectionResponseFormatter.ReadingListCollectionResponseFailed_UnexpectedEndOfStream_ReadingPropertyLineFailed_Exception")); //$NON-NLS-1$
                    } else if (line.length() == 0) {
                        break;
                    }
                    if (curProp == pathPropIndex) {
                        xcmPath = getPropertyValue(line);
                    } else if (curProp == davResTypePropIndex) {
                        davResType = getPropertyValue(line);
                    } else if (curProp == xcmResTypePropIndex) {
                        xcmResType = getPropertyValue(line);
                    } else if (curProp == deletedPropIndex) {
                        // Only the value T, case ignored, marks a deletion; for example, the line
                        // "deleted t" yields true.
                        deleted = getPropertyValue(line).equalsIgnoreCase("T"); //$NON-NLS-1$
                    } else if (curProp == contentMD5PropIndex) {
                        contentMD5 = getPropertyValue(line);
                    }
                    curProp++;
                }

                line = readLine();
                if (line == null) {
                    throw new CommandLineException(
                            Messages.getString("ListCollectionResponseFormatter.ReadingListCollectionResponseFailed_UnexpectedEndOfStream_ReadingContentLengthFailed_Exception")); //$NON-NLS-1$
                }
                // The length is hexadecimal, so 1A means 26 bytes.
                contentLength = Integer.parseInt(line, 16);

                // A WORKSPACE entry maps to the workspace path itself. Other entries append their
                // XCM path to it as a relative path.
                if (xcmResType.equals("WORKSPACE")) { //$NON-NLS-1$
                    fullPath = workspacePath;
                } else {
                    fullPath = workspacePath.appendAsRelative(xcmPath);
                }

                // The path relative to remotePath is resolved under localFolder. The result must
                // still lie inside localFolder, so an entry whose path leads outside it aborts the
                // sync with an IOException.
                relativePath = remotePath.getRelativePathFor(fullPath);
                fullLocalPath = new File(localFolder, relativePath.toString());
                if (!isWithinFolder(localFolder, fullLocalPath)) {
                    throw new IOException("Path is not located inside the local folder: " + relativePath); //$NON-NLS-1$
                }

                // Only file entries read content bytes from the body; collections are created with
                // mkdirs or deleted.
                if (davResType.equals("DAV:collection")) { //$NON-NLS-1$
                    if (!deleted) {
                        fullLocalPath.mkdirs();
                        listener.syncedFolder(fullPath, sequenceNumber);
                    } else {
                        fullLocalPath.delete();
                        listener.deletedFolder(fullPath);
                    }
                } else {
                    // Bounding body to contentLength limits the copy or skip to this entry's
                    // content, so the trailing readLine calls start after it.
                    fileContentStream = new LimitedLengthInputStream(body, contentLength);
                    if (!deleted) {
                        // if the canonical file name differs from the expected one (e.g. because of a link),
                        // rename the canonical file to the expected name before writing
                        if (!fullLocalPath.getCanonicalFile().getName().equals(fullLocalPath.getAbsoluteFile().getName())) {
                            File newFullLocalPath = new File(fullLocalPath.getCanonicalFile().getParent()+File.separator+ fullLocalPath.getAbsoluteFile().getName());
                            fullLocalPath.getCanonicalFile().renameTo(newFullLocalPath);
                        }

                        out = createFileOutputStream(fullLocalPath);
                        StreamUtil.copy(fileContentStream, out);
                        out.close();
                        // Detailed output prints each file's XCM path. Otherwise progress prints a
                        // dot every 100 files and a line break every 1000, so 2500 files give 25
                        // dots over three lines.
                        fileCount++;
                        if (detailedOutput && writer != null) {
                            writer.println(xcmPath);
                        } else if (progress && (fileCount % 100 == 0) ) {
                            writer.print(".");  //$NON-NLS-1$
                            if (fileCount % 1000 == 0) {
                                writer.println();
                                lastHadNewline = true;
                            }
                        }
                        listener.syncedFile(fullPath, sequenceNumber, contentMD5);
                    } else {
                        // skip any content sent for the deleted file
                        StreamUtil.consumeStream(fileContentStream);
                        // only delete if the canonical file name matches the expected one
                        if (fullLocalPath.getCanonicalFile().getName().equals(fullLocalPath.getAbsoluteFile().getName())) {
                            fullLocalPath.delete();
                            listener.deletedFile(fullPath);
                        }
                    }
                }
                // The two lines after each entry are read and discarded before the next entry.
                readLine();
                readLine();
            }

            // The summary count is written only with progress on. The extra line break is skipped
            // when the last entry already ended a line of dots.
            if (progress && writer != null) {
                if (! lastHadNewline) {
                    writer.println();
                }
                writer.println(MessageFormat.format(Messages.getString("ListCollectionResponseFormatter.FilesSynced"), new Integer(fileCount))); //$NON-NLS-1$
            }
        } catch (IOException e) {
            // Every IOException, including a failed folder check, reaches callers as a
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Shared between format, which assigns it, and readLine, which consumes it byte by byte.
     */
    private InputStream body;

    /**
     * Reads bytes up to CR LF and decodes them as UTF-8 without the terminator. A two-byte window
     * writes each byte one step late, so the CR LF pair never reaches the buffer; for example, a b
     * CR LF gives "ab". A lone LF does not end a line. An empty line returns "", and end of stream
     * with nothing buffered returns null.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int last = -1;
        int secondLast = -1;
        int current;
        boolean endOfStreamReached = false;
        while (true) {
            if (secondLast == 0x0D && last == 0x0A) {
                break;
            } else {
                if (secondLast != -1) {
                    b.write(secondLast);
                }
                current = body.read();
                if (current == -1) {
                    endOfStreamReached = true;
                    break;
                }
                secondLast = last;
                last = current;
            }
        }
        byte[] lineBytes = b.toByteArray();
        if (lineBytes.length > 0) {
            return new String(lineBytes, "UTF-8"); //$NON-NLS-1$
        } else if (endOfStreamReached) {
            return null;
        } else {
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Both paths are made absolute, turned into URIs and normalised to resolve . and .. segments.
     * They are then compared as strings with a trailing slash added. The slash keeps /data/dir2/x
     * from counting as inside /data/dir and lets the folder itself count as within.
     */
    private static boolean isWithinFolder(File folder, File file) {
        String base = folder.getAbsoluteFile().toURI().normalize().getPath();
        String target = file.getAbsoluteFile().toURI().normalize().getPath();
        if (!base.endsWith("/")) { //$NON-NLS-1$
            base += "/"; //$NON-NLS-1$
        }
        if (!target.endsWith("/")) { //$NON-NLS-1$
            target += "/"; //$NON-NLS-1$
        }
        return target.startsWith(base);
    }

    /**
     * Returns the text after the first space. With no space, indexOf gives -1, so the whole line
     * is returned.
     */
    private String getPropertyValue(String line) {
        return line.substring(line.indexOf(' ') + 1);
    }

    /**
     * Missing parent folders are created first, so a file can arrive before its folder entry.
     */
    private OutputStream createFileOutputStream(File file) throws FileNotFoundException {
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }
}
