/*
 * Uploads local files, whole folder trees or streamed content to remote paths with PUT requests,
 * and creates remote collections with MKCOL along the way. The public put methods funnel into
 * putFileWithCheckoutInPlace or putCollectionWithCheckoutInPlace. These either run the upload
 * directly and return null, or wrap it in a CheckoutInPlaceTemplate and return that template's
 * Path. Every single-file upload ends in the private putFile, which picks a content type, builds
 * the body, optionally reports progress and runs the request.
 */
package com.sap.dtr.console.util;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.console.CheckinConflictsException;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.HttpBody;
import com.sap.dtr.console.deltav.MethodNotAllowedResponse;
import com.sap.dtr.console.deltav.PutRequest;
import com.sap.dtr.console.deltav.Session;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.MessageFormat;

/**
 * Template for all different types of put requests
 * external helper classes should use this template
 * to upload files, collections... etc
 * 
 */
public class PutTemplate {

    private Session session;
    /**
     * Optional progress output: the factories without a writer pass null, and every print is
     * guarded against that.
     */
    private ICommandLineResponseWriter writer = null;
    private boolean checkoutInPlace;
    private MkDirTemplate mkDirTemplate;

    private PutTemplate(Session session, ICommandLineResponseWriter writer,  boolean checkoutInPlace) {
        this.session = session;
        this.writer = writer;
        this.checkoutInPlace = checkoutInPlace;
        // Built with create, so folders made inside uploadHierarchy never use checkout in place,
        // whatever this template's own flag is.
        this.mkDirTemplate = MkDirTemplate.create(session);
    }

    public static PutTemplate create(Session session) {
        return new PutTemplate(session, null, false);
    }

    public static PutTemplate create(Session session, ICommandLineResponseWriter writer) {
        return new PutTemplate(session, writer, false);
    }

    public static PutTemplate createWithCheckoutInPlace(Session session) {
        return new PutTemplate(session, null, true);
    }

    public static PutTemplate createWithCheckoutInPlace(Session session, ICommandLineResponseWriter writer) {
        return new PutTemplate(session, writer, true);
    }

    /**
     * Create all folders needed in the hierarchy and upload the given local root folder.
     * The local files are put to the remote system
     * 
     * @param rootFolder
     * @param remoteRootFolderPath
     * @param createRootFolder
     * @throws IOException
     */
    public void uploadHierarchy(File rootFolder, Path remoteRootFolderPath, boolean createRootFolder) throws IOException {
        // A plain file or a missing path is silently ignored; put separates files from folders
        // before reaching this method.
        if (!rootFolder.isDirectory()) {
            // nothing to do here
            return;
        }
        if (createRootFolder) {
            // ignoreExisting is true, so an already present remote root (409) does not stop the
            // upload.
            mkDirTemplate.mkdir(remoteRootFolderPath, true);
        }

        // for each member in the folder: create the member as directory; if it is a file, put it.
        File[] members = rootFolder.listFiles();
        for (int i = 0; i < members.length; i++) {
            File member = members[i];
            // The remote tree mirrors the local one by name, e.g. local a.txt inside a folder
            // uploaded to /ws/docs goes to /ws/docs/a.txt.
            Path remoteMemberPath = remoteRootFolderPath.append(member.getName());

            // Subfolders are always created before their own members are uploaded, so each parent
            // collection exists before its children are put.
            if (member.isDirectory()) {
                // create the collection and recurse
                uploadHierarchy(member, remoteMemberPath, true);
            } else {
                // put the file
                putFile(member, null, 0L, remoteMemberPath, null);
            }
        }
    }

    public void uploadHierarchy(File rootFolder, Path remoteRootFolderPath) throws IOException {
        uploadHierarchy(rootFolder, remoteRootFolderPath, true);
    }

    // ################# PUTFILE ################//

    private void putFile(File file, InputStream content, long contentLength, Path remotePath, String contentType)
            throws IOException {
        // A caller-supplied content type wins; otherwise it is looked up in the file name map by
        // the local absolute path, or by the remote path for streams, so an unknown extension
        // gives null.
        if (contentType == null) {
            if (file != null) {
                contentType = URLConnection.getFileNameMap().getContentTypeFor(file.getAbsolutePath());
            } else {
                contentType = URLConnection.getFileNameMap().getContentTypeFor(remotePath.toString());
            }
        }

        // The body stays null when neither a file nor a stream is given, which is the case
        // putEmptyFile produces.
        HttpBody body = null;
        if (file != null) {
            body = new HttpBody(contentType, file);
        } else if (content != null) {
            body = new HttpBody(contentType, contentLength, content);
        }
        PutRequest putRequest = new PutRequest(session, remotePath, body);

        if (writer != null) {
            if (file != null) {
                // Progress text is printed before the request runs and "OK" is added only on 201,
                // so a failed upload leaves the line without OK.
                writer.print(MessageFormat.format(Messages.getString("PutTemplate.UploadingFile"), file, new Long(file.length()), remotePath)); //$NON-NLS-1$            
            } else {
                writer.print(MessageFormat.format(Messages.getString("PutTemplate.Uploading"), new Long(contentLength), remotePath));
            }
        }

        putRequest.execute(new FailOnAllResponsesAdapter() {
            public void process_201_Created(CreatedResponse response) {
                if (writer != null) {
                    writer.println("OK");
                }
            }

            public void process_405_MethodNotAllowed(MethodNotAllowedResponse response){
                // A 405 becomes a CommandLineException with a localized message; statuses other
                // than 201 and 405 are left to the adapter.
                throw new CommandLineException(Messages.getString("PutTemplate.PutNotAllowed_Exception")); //$NON-NLS-1$
            }
        });
    }

    /**
     * Directories take the collection route and everything else the file route, with a null
     * content type meaning it is guessed from the name; the result is null unless checkoutInPlace
     * is set.
     */
    public Path put(File localFile, Path remotePath, String contentType) throws IOException, CheckinConflictsException {
        if (localFile.isDirectory()) {
            return putCollectionWithCheckoutInPlace(localFile, remotePath);
        } else {
            return putFileWithCheckoutInPlace(localFile, null, 0, remotePath, contentType);
        }
    }

    public Path putCollection(File rootFolder, Path remotePath) throws IOException, CheckinConflictsException {
        return putCollectionWithCheckoutInPlace(rootFolder, remotePath);
    }

    public Path putEmptyFile(Path remotePath) throws IOException, CheckinConflictsException {
        return putFileWithCheckoutInPlace(null, null, 0, remotePath, null);
    }

    public Path putFile(Path remotePath, InputStream content, long contentLength, String contentType) throws IOException, CheckinConflictsException{
        return putFileWithCheckoutInPlace(null, content, contentLength, remotePath, contentType);
    }

    private Path putFileWithCheckoutInPlace(final File localFile, final InputStream content, final long contentLength, Path remotePath, final String contentType) throws IOException, CheckinConflictsException {
        if(checkoutInPlace){
            return new CheckoutInPlaceTemplate(session){
                protected void performModification(Path pathToModify,
                        boolean vcrExists) throws IOException {
                    _putFile(localFile, content, contentLength, pathToModify, contentType);
                }
            }.performModifyOrCreate(remotePath);
        } else {
            //Normal Behaviour
            _putFile(localFile, content, contentLength, remotePath, contentType);
            return null;
        }
    }

    /**
     * A local file takes priority: if both a file and a stream are given, the stream and its
     * length are ignored.
     */
    private void _putFile(File localFile, InputStream content, long contentLength, Path remotePath, String contentType) throws IOException {
        if (localFile != null) {
            putFile(localFile, null, 0L, remotePath, contentType);
        } else {
            putFile(null, content, contentLength, remotePath, contentType);
        }
    }


    /**
     *  CHECKOUTINPLACE
     */

    private Path putCollectionWithCheckoutInPlace(final File localFolder, Path remotePath) throws IOException, CheckinConflictsException {
        if(checkoutInPlace){
            //install autocheckout behaviour
            return new CheckoutInPlaceTemplate(session) {
                protected void performModification(Path pathToModify,
                        boolean vcrExists) throws IOException {
                    // The remote root is created only when vcrExists is false; when it already
                    // exists, only its members are uploaded into it.
                    uploadHierarchy(localFolder, pathToModify, !vcrExists);
                }
            }.performModifyOrCreate(remotePath);
        } else {
            //Normal Behaviour
            uploadHierarchy(localFolder, remotePath, true);
            return null;
        }
    }

}
