/*
 * Mirrors a local folder tree into a DTR folder inside one new activity. put first compares the
 * two trees into three lists: local files with no DTR match, matched pairs whose content differs,
 * and DTR files with no local match. It then adds, updates and deletes in that order, and checks
 * the activity in. If anything escapes, the activity is deleted and the exception is rethrown. In
 * graceful mode, failures on single files are collected and reported at the end instead of
 * stopping the run. Folder checkouts and creations are cached per activity, so each DTR folder is
 * handled once.
 */
package com.sap.dtr.console.util;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.console.DTRConsoleApplication;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.service.MkDirer;
import com.sap.dtr.console.commands.service.Propfinder;
import com.sap.dtr.console.deltav.DeleteRequest;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UploadTemplate {
	
  /**
   * Constructor is private, so this factory is the only way in; every collaborator is built from
   * the same session.
   */
  public static UploadTemplate create(Session session, 
                                      ICommandLineResponseWriter writer, 
                                      DTRConsoleApplication application) {
  	return new UploadTemplate(session, writer, application);
  } 

  private UploadTemplate(Session session, 
                      			 ICommandLineResponseWriter writer, 
                      			 DTRConsoleApplication application) {
  	this.session = session;
  	this.writer = writer;
  	this.application = application;
		propfinder = new Propfinder(session);
  	putTemplate = PutTemplate.create(session, writer);
  	checkoutTemplate = new CheckoutTemplate(session);
  	checkinTemplate = new CheckinTemplate(session);
  	// Keyed by folder path text plus activity path text, holding the working resource path to
  	// write into.
  	dtrPathWrRecursiveCache = new HashMap();
  }

  public boolean isGraceful() {
		return graceful;
	}

	public void setGraceful(boolean graceful) {
		this.graceful = graceful;
	}

	/**
	 * Returns RESULT_NOTHING when the trees already match, RESULT_PARTIALLY when graceful mode
	 * skipped some files, and RESULT_OK otherwise; ungraceful failures and rollback failures
	 * surface as the thrown exception.
	 */
	public int put(File filePath, Path dtrPath, String contentType) throws Exception { 
  	if (graceful) {
  		log(verboseLevel-1, Messages.getString("UploadTemplate.UploadStartedGraceful")); //$NON-NLS-1$
  	} else {
  		log(verboseLevel-1, Messages.getString("UploadTemplate.UploadStartedUngraceful")); //$NON-NLS-1$
  	}
  	compareFSwithDTR(filePath, dtrPath);
		// if there are no files to add or update or delete we return right away
		if (files2BeAdded.size() + filepairs2BeUpdated.size() + files2BeDeleted.size() <= 0) {
			log(verboseLevel, "### " + Messages.getString("UploadTemplate.NothingToBeDone")); //$NON-NLS-1$ //$NON-NLS-2$
			log(verboseLevel - 1, Messages.getString("UploadTemplate.UploadFinished")); //$NON-NLS-1$
			return RESULT_NOTHING;
		}
		log(verboseLevel+2, "### " + Messages.getString("UploadTemplate.CreatingActivity")); //$NON-NLS-1$ //$NON-NLS-2$
  	MkActivityTemplate mkActivityTemplate = new MkActivityTemplate(session);
  	// The millisecond suffix keeps activity names from repeated uploads apart.
  	Path activity = mkActivityTemplate.createActivity("upload_" + System.currentTimeMillis()); //$NON-NLS-1$
  	log(verboseLevel, "# " + MessageFormat.format(Messages.getString("UploadTemplate.CreatedActivity"), new Object[] {activity})); //$NON-NLS-1$ //$NON-NLS-2$
  	// Order matters: new files first create or check out their parent folders, and checkin must
  	// come last so that all changes land together.
  	try { 
	  	doAddNewFiles(dtrPath, contentType, activity);
	  	doUpdateExistingFiles(contentType, activity);
	  	doRemoveDeletedFiles(activity);
	  	checkinTemplate.checkin(activity);
	  	log(verboseLevel, "### " + MessageFormat.format(Messages.getString("UploadTemplate.CheckedInActivity"), new Object[] {activity.getName()})); //$NON-NLS-1$ //$NON-NLS-2$
  	} catch (Exception e) {
  		log(verboseLevel-1, MessageFormat.format(Messages.getString("UploadTemplate.ExceptionDuringProcessing"), new Object[] {e})); //$NON-NLS-1$
  		try {
  			// Rollback goes through the console's own command line rather than a direct request; a
  			// failure here is only logged, so the original exception is still the one rethrown.
  			application.runCommand(session, "delete -f " + activity); //$NON-NLS-1$
  			log(verboseLevel-1, MessageFormat.format(Messages.getString("UploadTemplate.DeletedActivity"), new Object[] {activity}));
  		} catch (Exception e1) {
  			// delete of activity did not work
  			log(verboseLevel-1, MessageFormat.format(Messages.getString("UploadTemplate.ErrorOnDeletingActivity"), new Object[] {activity}));
  		}
  		throw e;
  	}
  	// filesWithErrors can only be non-empty in graceful mode, because handleException rethrows
  	// otherwise.
  	if (graceful && filesWithErrors.size() > 0) {
  		log(verboseLevel-1, "### " + Messages.getString("UploadTemplate.FollowingFilesHaveBeenSkippedDueToErrors")); //$NON-NLS-1$ //$NON-NLS-2$
  		for (int i=0; i<filesWithErrors.size(); i++) {
  			FileAndResourceWrapper frw = (FileAndResourceWrapper) filesWithErrors.get(i);
	  		log(verboseLevel-1, frw.getAbsoluteFilename());
	  		try {
	  			// The two error lists are parallel, so index i gives the exception for the file at
	  			// the same index.
	  			log(verboseLevel-1, MessageFormat.format(Messages.getString("UploadTemplate.Exception"), new Object[] {((Exception) filesWithErrorsException.get(i)).toString()}));
	  		} catch (Exception e) {
	  			// ignore any exceptions here
	  		}
  		}
  		log(verboseLevel-1, Messages.getString("UploadTemplate.UploadFinished")); //$NON-NLS-1$
  		return RESULT_PARTIALLY;
  	} else {	  		
  		log(verboseLevel-1, Messages.getString("UploadTemplate.UploadFinished")); //$NON-NLS-1$
  		return RESULT_OK;
  	}
  }
  
	/**
	 * Each obsolete resource is deleted through the working path of its checked-out parent folder,
	 * not through its own path; the parent's checkout is shared with added files via the cache.
	 */
	private void doRemoveDeletedFiles(Path activity) throws Exception {
		// Check-out and remove files that need to be deleted
		// and handle exceptions in a graceful way
  	log(verboseLevel+1, "### " + Messages.getString("UploadTemplate.RemovingObsoletFiles")); //$NON-NLS-1$ //$NON-NLS-2$
  	for (int i = 0; i < files2BeDeleted.size(); i++) {
			ResourceWrapper rw = (ResourceWrapper) files2BeDeleted.get(i);
			Path wr = getDtrPathWrRecursiveCached(rw.getPath().getParent(), activity);
			DeleteRequest deleteRequest = new DeleteRequest(session, wr.append(rw.getFilename()));
			try {
				// Only a 200 reply prints a confirmation; every other reply is left to
				// FailOnAllResponsesAdapter, and whatever it throws goes to handleException.
				deleteRequest.execute(new FailOnAllResponsesAdapter() {

					@Override
					public void process_200_Ok(OkResponse response) {
						UploadTemplate.this.writer.println(MessageFormat.format(Messages.getString("UploadTemplate.DeletedResource"), new Object[] {rw.getPath()})); //$NON-NLS-1$
					}
					
				});
			} catch (Exception e) {
				handleException(rw, e);
			}
		}
	}

	private void doUpdateExistingFiles(String contentType, Path activity)
			throws Exception {
		// Check-out and update files
		// and handle exceptions in a graceful way
  	log(verboseLevel+1, "### " + Messages.getString("UploadTemplate.UploadingExistingFiles")); //$NON-NLS-1$ //$NON-NLS-2$
  	// Each list entry is a two-element array: index 0 is the local file, index 1 is the matching
  	// DTR resource.
  	for (int i = 0; i < filepairs2BeUpdated.size(); i++) {
			FileWrapper fw = (FileWrapper) ((Object[]) filepairs2BeUpdated.get(i))[0];
			ResourceWrapper rw = (ResourceWrapper) ((Object[]) filepairs2BeUpdated.get(i))[1];
			// Only the put is guarded; an exception from checkout leaves the method
			// unconditionally and leads to the activity rollback in put.
			Path wr = checkoutTemplate.checkout(rw.getPath(), activity);
			writer.println(MessageFormat.format(Messages.getString("UploadTemplate.CheckedOut"), new Object[] {rw.getPath()})); //$NON-NLS-1$
			try {
				putTemplate.put(fw.getFile(), wr, contentType);
			} catch (Exception e) {
				handleException(fw, e);
			}
			log(verboseLevel+2, " - " + MessageFormat.format(Messages.getString("UploadTemplate.UpdatedDtrLocationWithContentOfFile"), new Object[] {wr, fw.getFile().getPath()})); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * The parent path is built by appending the local parent's root-relative name to the DTR root,
	 * so missing folders are created level by level before the file is written into them.
	 */
	private void doAddNewFiles(Path dtrPath, String contentType, Path activity) throws Exception {
		// Check-out folders along the path of new files
		// and create folders and/or upload files put
		// and handle exceptions in a graceful way
  	log(verboseLevel+1, "### " + Messages.getString("UploadTemplate.AddingNewFiles")); //$NON-NLS-1$ //$NON-NLS-2$
  	for (int i = 0; i < files2BeAdded.size(); i++) {
			FileWrapper fw = (FileWrapper) files2BeAdded.get(i);
			Path parentDtrPath = new Path(dtrPath + fw.getParent().getFilenameWORoot());
			Path wr = getDtrPathWrRecursiveCached(parentDtrPath, activity);
			try {
				putTemplate.put(fw.getFile(), wr.append(fw.getFilename()), contentType);
			} catch (Exception e) {
				handleException(fw, e);
			}
		}
	}
  
	/**
	 * Graceful mode records the wrapper and its exception at matching indexes and returns, so the
	 * caller's loop goes on; otherwise the exception is rethrown to put.
	 */
	private void handleException(FileAndResourceWrapper w, Exception e) throws Exception {
		if (graceful) {
			filesWithErrors.add(w);
			filesWithErrorsException.add(e);
			log(verboseLevel-1, MessageFormat.format(Messages.getString("UploadTemplate.ExceptionForFileSkippedGracefully"), new Object[] {e.getMessage(), w.getAbsoluteFilename()})); //$NON-NLS-1$
		} else {
			log(verboseLevel-1, MessageFormat.format(Messages.getString("UploadTemplate.ExceptionForFileStoppingUngracefully"), new Object[] {e.getMessage(), w.getAbsoluteFilename()})); //$NON-NLS-1$
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Starts by treating every local file as new and every DTR file as obsolete, then moves
	 * matched names out of both lists.
	 */
	private void compareFSwithDTR(File filePath, Path dtrPath) throws Exception {
		// collect and compare
		log(verboseLevel, "### " + Messages.getString("UploadTemplate.StartingComparison")); //$NON-NLS-1$ //$NON-NLS-2$
		log(verboseLevel+1, "# " + Messages.getString("UploadTemplate.ReadingFilesystemTree")); //$NON-NLS-1$ //$NON-NLS-2$
		this.files2BeAdded = readFsTree(filePath, false);
		log(verboseLevel+1, "# " + Messages.getString("UploadTemplate.ReadingDtrTree")); //$NON-NLS-1$ //$NON-NLS-2$
		this.files2BeDeleted = readDtrTree(dtrPath, false);
		this.filepairs2BeUpdated = new LinkedList();
		// compare lists
		log(verboseLevel+1, "# " + Messages.getString("UploadTemplate.StartingFileComparison")); //$NON-NLS-1$ //$NON-NLS-2$
		// Both root lengths are set on the wrapper classes before the loop below calls
		// getFilenameWORoot; they are class-level settings, so they are shared by all instances.
		FileWrapper.setRootFilesFolderNameLength(filePath.getPath().length());
		ResourceWrapper.setRootDtrFolderNameLength(dtrPath.toString().length());
		Iterator files2BeAddedIterator = files2BeAdded.iterator();
		while (files2BeAddedIterator.hasNext()) {
			FileWrapper currentFile = (FileWrapper) files2BeAddedIterator.next();
			String uniqueFilepathPostfix = currentFile.getFilenameWORoot();
			// search for same name DTR file to be deleted
			for (int f2bd=0; f2bd < files2BeDeleted.size(); f2bd++) {
				ResourceWrapper currentDtrFile = (ResourceWrapper) files2BeDeleted.get(f2bd);
				if (currentDtrFile.getFilenameWORoot().equals(uniqueFilepathPostfix)) {
					// found matching file
					// remove file from both lists
					files2BeAddedIterator.remove();
					files2BeDeleted.remove(f2bd);
					// if different add to filepairs2BeUpdated
					try {
						if (filesDoDiffer(currentFile, currentDtrFile)) {
							filepairs2BeUpdated.add(new Object[] {currentFile, currentDtrFile});
						}
					} catch (IOException e) {
						// A file whose comparison fails is already out of both lists, so in
						// graceful mode it is neither uploaded nor deleted.
						handleException(currentFile, e);
					}
					// found file, so we stop
					break;
				}
			}
		}
    // At the current verboseLevel of 1, this level 3 message is never printed.
    log(verboseLevel+2, MessageFormat.format(Messages.getString("UploadTemplate.FileComparisonResults"), new Object[] {toString()})); //$NON-NLS-1$
	}

	/**
	 * Recurses up the parents until it reaches a folder that exists, checks that folder out, then
	 * creates each missing level beneath it on the way back down. Example: if a/b/c is asked for
	 * and only a exists, a is checked out, then b and c are created, and all three results are
	 * cached.
	 */
	private Path getDtrPathWrRecursiveCached(Path path, Path activity) throws IOException {
		// Including the activity in the key keeps working paths from one activity from being
		// reused in another.
		String key = "" + path + activity; //$NON-NLS-1$
		Path wr = (Path) dtrPathWrRecursiveCache.get(key);
		if (wr != null) {
			return wr;
		} else {
			Resource r = new Resource(path, session);
			if (!r.exists()) {
				// Go to parent's workspace location;
				wr = getDtrPathWrRecursiveCached(path.getParent(), activity);
				// Create new directory.
				wr = wr.append(path.getName());
				MkDirer mkdir = new MkDirer(session);
				mkdir.mkdir(wr, false);
			} else {
				// Check out the existing collection.
				wr = checkoutTemplate.checkout(r.getPath(), activity);
				writer.println(MessageFormat.format(Messages.getString("UploadTemplate.CheckedOut"), new Object[] {r.getPath()})); //$NON-NLS-1$
			}
			dtrPathWrRecursiveCache.put(key, wr);
			return wr;
		}
	}

	/**
	 * Sizes are compared first, so the MD5 is needed only when they match. Example: 10 against 12
	 * bytes gives true at once; equal sizes with equal MD5 gives false; a null local MD5 always
	 * counts as different.
	 */
	private boolean filesDoDiffer(FileWrapper curFile,
			ResourceWrapper resource) throws IOException {
		long fSize = curFile.getSizeInBytes();
		long rSize = resource.getSizeInBytes();
		if (fSize != rSize) {
			return true;
		}
		String fMD5 = curFile.getMD5();
		String rMD5 = resource.getMD5(); 
		if (fMD5 != null && fMD5.equals(rMD5)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Fetches all properties in one request at depth "infinite" and keeps only non-collection
	 * resources; a null result or null entries produce an empty or shorter list.
	 */
	private List readDtrTree(Path dtrPath, boolean containingFolders) throws ResponseParsingException, IOException {
		List retVal = new ArrayList();
		PropertyNamesList propertyNames = new PropertyNamesList();
		PropertyName[] pn = new PropertyName[] {PropertyName.XCM_path, PropertyName.XCM_deleted, PropertyName.XCM_resource_type, PropertyName.DAV_resourcetype, PropertyName.XCM_content_MD5, PropertyName.DAV_getcontentlength, PropertyName.XCM_exclusive_checkout};
		for (int i=0; i<pn.length; i++) {
			propertyNames.add(pn[i]);
		}
		Resource[] res = propfinder.propfind(dtrPath, "infinite", propertyNames); //$NON-NLS-1$
		for (int i=0; res != null && (i<res.length); i++) {
			Resource r = res[i];
			if (r == null) continue;
			if (!r.isCollection()) {
				retVal.add(FileAndResourceWrapper.createResourceWrapper(r));
			}
		}
		return retVal;
	}

  @Override
  public final String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("FILES TO BE ADDED (#"); //$NON-NLS-1$
    if (files2BeAdded != null) {
      sb.append(files2BeAdded.size());
      sb.append("):\r\n"); //$NON-NLS-1$
      for (int i=0; i<files2BeAdded.size(); i++) {
        sb.append(((FileAndResourceWrapper) files2BeAdded.get(i)).getFilenameWORoot());
        sb.append("\r\n"); //$NON-NLS-1$
      }
    }
    sb.append("FILES TO BE UPDATED (#"); //$NON-NLS-1$
    if (filepairs2BeUpdated != null) {
      sb.append(filepairs2BeUpdated.size());
      sb.append("):\r\n"); //$NON-NLS-1$
      for (int i=0; i<filepairs2BeUpdated.size(); i++) {
      	Object[] o = (Object[]) filepairs2BeUpdated.get(i);
        sb.append(((FileAndResourceWrapper) o[0]).getFilenameWORoot());
        sb.append(" - "); //$NON-NLS-1$
        sb.append(((FileAndResourceWrapper) o[1]).getFilenameWORoot());
        sb.append("\r\n"); //$NON-NLS-1$
      }
    }
    sb.append("FILES TO BE DELETED (#"); //$NON-NLS-1$
    if (files2BeDeleted != null) {
      sb.append(files2BeDeleted.size());
      sb.append("):\r\n"); //$NON-NLS-1$
      for (int i=0; i<files2BeDeleted.size(); i++) {
        sb.append(((FileAndResourceWrapper) files2BeDeleted.get(i)).getFilenameWORoot());
        sb.append("\r\n"); //$NON-NLS-1$
      }
    }
    return sb.toString();
  }
  
  /** Writes the message with a timestamp to the outputstream 
   * if minVerboseLevel does not exceed verboseLevel. 
   * The constant verboseLevel can be used to influence the amount of messages logged.
   * @param minVerboseLevel 0 is most important up to 3 will print even the most trivial stuff.
   * @param msg Message to write.
   * */
  private final void log(int minVerboseLevel, String msg) {
  	try {
	    if (minVerboseLevel <= verboseLevel) { 
	      writer.println(msg + "  (" + DateFormat.getDateTimeInstance().format(new Date()) + ")"); //$NON-NLS-1$ //$NON-NLS-2$
	    }	    
  	} catch (Exception e) {
  		e.printStackTrace();
  	}
  }
  
	/**
	 * Flattens the tree depth-first into files only, because callers pass false for
	 * containingFolders.
	 */
	private List readFsTree(File rootFolder, boolean containingFolders) {
  	LinkedList retVal = new LinkedList();
  	String[] fileList = rootFolder.list();
  	// File.list returns null for a missing path, a path that is not a folder, or an unreadable
  	// folder; all of these are reported as an empty folder and give an empty list.
  	if (fileList == null) { 
  		log(verboseLevel-1, MessageFormat.format(Messages.getString("UploadTemplate.FolderIsEmpty"), new Object[] {rootFolder})); //$NON-NLS-1$
  		return retVal;
  	}
		for (int fl=0; fl<fileList.length; fl++) {
  		File currentFile = new File(rootFolder, fileList[fl]);
  		if (currentFile.isDirectory()) {
  			List subFolderContentList = readFsTree(currentFile, containingFolders);
  			if (containingFolders) {
  				retVal.add(FileAndResourceWrapper.createFileWrapper(currentFile));
  			}
				// check if we got something from the sub folder
  			if (subFolderContentList != null && subFolderContentList.size() > 0) {
    			retVal.addAll(subFolderContentList);
  			}
  		} else {
  			// this is a file, just add it to retVal
  			retVal.add(FileAndResourceWrapper.createFileWrapper(currentFile));
  		}
  	}
  	return retVal;
	}

	private Propfinder propfinder;
	private List files2BeAdded;
	private List files2BeDeleted;
	private List filepairs2BeUpdated;
	/**
	 * Parallel to filesWithErrorsException, filled only by handleException in graceful mode.
	 */
	private List filesWithErrors = new LinkedList();
	private List filesWithErrorsException = new LinkedList();

	private PutTemplate putTemplate = null;
	private CheckoutTemplate checkoutTemplate = null;
	private CheckinTemplate checkinTemplate = null;
	
	/**
	 * Filled by getDtrPathWrRecursiveCached and never cleared.
	 */
	private Map dtrPathWrRecursiveCache;

	private ICommandLineResponseWriter writer = null;
	private Session session;
	private DTRConsoleApplication application;
	/**
	 * Defaults to graceful, so single file failures are skipped unless setGraceful(false) is
	 * called.
	 */
	private boolean graceful = true;

	public static final int RESULT_OK = 0;
	public static final int RESULT_NOTHING = 1;
	public static final int RESULT_PARTIALLY = 2;
	
	// verbose level of 0 will be only showing important messages
	// higher number will output more detailed messages
	private static final int verboseLevel = 1;
	static final char FILESYSTEM_SEPARATOR = '/';
	
}
