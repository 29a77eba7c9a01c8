/*
 * Copies a baseline from a source repository session into a target session through a proxy
 * workspace kept in the target. propagate reads the baseline and its workspace in the source and
 * stops early if the target already has a baseline with the same resource id. Otherwise it gets or
 * creates a restricted proxy workspace under /ws/proxies, checks that the proxy belongs to the
 * source workspace, and builds a closed propagation list in the source covering the missing ISN
 * range. That list is exported to a temporary file, imported into the target and integrated into
 * the proxy, and then the target baseline is created if the target supports baselines. The fields
 * proxyWorkspace, propagationList and exportFile are filled during propagate and read afterwards
 * through the getters.
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.PreconditionFailedException;
import com.sap.dtr.console.Property;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.DateUtil;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.values.PropListValue;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.ERepositoryFunctionality;
import com.sap.dtr.console.deltav.IntegrateRequest;
import com.sap.dtr.console.deltav.MkColRequest;
import com.sap.dtr.console.deltav.MkPropagationListRequest;
import com.sap.dtr.console.deltav.MkWorkspaceRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.NoContentResponse;
import com.sap.dtr.console.deltav.NotFoundResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.PropfindRequest;
import com.sap.dtr.console.deltav.ProppatchRequest;
import com.sap.dtr.console.deltav.RepositoryFunctionality;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;
import com.sap.dtr.console.namespace.Namespace;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Propagates a baseline from one repository (and associated development tree) to another one.
 *  
 */

public class BaselinePropagator {
    /**
     * Namespace for the three custom properties written on a proxy workspace in the target. They
     * tie the proxy to one source workspace and record how far it has been filled.
     */
    private final String proxyNamespaceURI = "BLP"; 
    private final PropertyName BLP_proxy_owner_repositoryid = new PropertyName(new Namespace(proxyNamespaceURI), "proxy_owner_repositoryid"); 
    private final PropertyName BLP_proxy_owner_workspaceid  = new PropertyName(new Namespace(proxyNamespaceURI), "proxy_owner_workspaceid");
    /**
     * Highest baseline ISN already integrated into the proxy. It is set to "0" when the proxy is
     * created and raised after each integration, and propagate reads an empty value as 0.
     */
    private final PropertyName BLP_proxy_last_isn           = new PropertyName(new Namespace(proxyNamespaceURI), "proxy_last_isn");
    private final Path baselinePath;
	private final Session sourceSession; 
	private final Session targetSession;
	/**
	 * 0 means the importer is built without a segment size argument.
	 */
	private final int maxSegmentSize;
	/**
	 * When false, the export file is deleted after a successful import.
	 */
	private final boolean keepExports;
	private final File tempDir;
    /**
     * May be null, in which case println and the colliding-resources table print nothing.
     */
    private ICommandLineResponseWriter writer;
    /**
     * Set by propagate and exposed by getProxyWorksapce. It holds the target-side workspace in
     * both branches of propagate.
     */
    private IResource proxyWorkspace = null; 
    private IResource propagationList = null;
    /**
     * Stays null when nothing was exported, for example when the baseline already exists in the
     * target or its ISN equals the proxy's last ISN.
     */
    private File exportFile    = null; 
    /**
     * Scratch value written by the PROPFIND response callbacks in resourceExists and read right
     * after execute returns.
     */
    private boolean result;

    public BaselinePropagator(Path baselinePath, Session sourceSession, Session targetSession, 
    					      int maxSegmentSize, boolean keepExports, File tempDir, ICommandLineResponseWriter writer) {
        super();
        this.baselinePath    = baselinePath; 
        this.sourceSession   = sourceSession; 
        this.targetSession   = targetSession;
        this.maxSegmentSize  = maxSegmentSize; 
        this.keepExports     = keepExports; 
        this.tempDir         = tempDir; 
        this.writer          = writer;
    }

    /**
     * Defaults: no segmenting, exports deleted, the temp directory is the current working
     * directory, and no output is printed.
     */
    public BaselinePropagator(Path baselinePath, Session sourceSession, Session targetSession) {
        super();
        this.baselinePath    = baselinePath; 
        this.sourceSession   = sourceSession; 
        this.targetSession   = targetSession;
        this.maxSegmentSize  = 0;
        this.keepExports     = false; 
        this.tempDir         = new File("."); 
        this.writer          = null;
    }

    /**
     * Same defaults as the three-argument constructor, but messages go to the given writer.
     */
    public BaselinePropagator(Path baselinePath, Session sourceSession, Session targetSession,  ICommandLineResponseWriter writer) {
        super();
        this.baselinePath    = baselinePath; 
        this.sourceSession   = sourceSession; 
        this.targetSession   = targetSession;
        this.maxSegmentSize  = 0;
        this.keepExports     = false; 
        this.tempDir         = new File("."); 
        this.writer          = writer;
    }
    
	/** 
	 * Propagates the baseline from the source to the target repository.
	 * 
	 * @return the baseline in the target, or null if the target does not support baselines
	 */
	public IResource propagate() {
		// Starts with proxy number 0, whose folder name carries no numeric suffix.
		return propagate(0);
	}
	
	/*
	 * 
	 * PROPAGATION ALGORITHM PROXY WORKSPACE
	 * -------------------------------------
	 * 
	 * 01. verify that the baseline to be propagated does not yet exist in target
	 * 02. get or create the proxy workspace and verify that it is, indeed, a proxy
	 * 03. read proxy_last_isn
	 * 04. if the baseline's isn is lower than proxy_last_isn, try again with the next proxy
	 * 05. create and fill propagation list in source connection 
	 * 06. export propagation list and import it into target
	 * 07. integrate propagation list into the proxy workspace
	 * 08. store proxy_last_isn property with new value
	 * 09. create baseline with given properties from baseline to be propagated, if target supports baselines
	 */
	private IResource propagate(int proxyWspNo) {
		// Every exception, including CommandLineExceptions thrown by the checks, is wrapped in a
		// new CommandLineException naming baselinePath. A failure inside a recursive call is
		// therefore wrapped once more by each enclosing call.
		try {
			// 1. verify that the baseline to be propagated does not yet exist in target
			IResource baseline = getBaseline(sourceSession);
			// True means the baseline path is free in the target and must be propagated. A same-id
			// baseline gives false, and a different id at that path throws.
			if ( checkBaselineInTarget(baseline) ) {
				// 2. verify that the proxy is, indeed, a proxy
				IResource sourceWorkspace = getWorkspace(sourceSession, baseline);
				proxyWorkspace = getOrCreateTargetWorkspace(sourceWorkspace, proxyWspNo);
				checkWorkspaces(sourceWorkspace, proxyWorkspace);
				// 3. read proxy_last_isn				
				int sourceWorkspaceLastIsn = (new Integer(sourceWorkspace.getProperty(PropertyName.XCM_last_isn).getValueAsString())).intValue(); 
				String proxyLastIsn = proxyWorkspace.getProperty(BLP_proxy_last_isn).getValueAsString();
				int targetWorkspaceLastIsn = "".equals(proxyLastIsn) ? 0 : (new Integer(proxyLastIsn)).intValue();
				// 4. check if isns are ok
				checkISNs(sourceWorkspace, sourceWorkspaceLastIsn, proxyWorkspace, targetWorkspaceLastIsn);
				int baselineIsn = (new Integer(baseline.getProperty(PropertyName.XCM_isn).getValueAsString())).intValue();
				// A proxy cannot be filled backwards. If the proxy is at 50 and the baseline ISN
				// is 40, the next call uses proxy number 1 (folder suffix "_1"). Recursion
				// continues, creating proxies as needed, until one is found whose last ISN is not
				// above the baseline ISN.
				if ( baselineIsn < targetWorkspaceLastIsn ) {
					// try again with next proxy number
					proxyWspNo++;
					return propagate(proxyWspNo);
				} else {
					// always get current number after delivery, need it later when delivering/propagating baselines				
					int targetBaselineISN = (new Integer(proxyWorkspace.getProperty(PropertyName.XCM_last_isn).getValueAsString())).intValue();
					// Equal ISNs skip steps 5 to 8, because the proxy already holds everything up
					// to this baseline.
					if ( baselineIsn > targetWorkspaceLastIsn ) {
					    // 5. create propagation list in source workspace and populate it with resources from area from current target isn to current baseline isn
					    propagationList = createPropagationList(sourceWorkspace, targetWorkspaceLastIsn, baselineIsn, baseline, proxyWorkspace);
					    // 6. export/import propagation list
					    exportImportPropagationList(propagationList);
					    // 7. integrate propagation list into target worskspace
					    integratePropagationList(propagationList, proxyWorkspace, baseline);
					    // 8. set new value for last_isn of proxy workspace by setting the corresponding property i.t.o. baseline's isn
					    proxyWorkspace.setProperty(BLP_proxy_last_isn, (new Integer(baselineIsn)).toString());
					    // Refresh is needed so that the next read of XCM_last_isn reflects the
					    // integration just performed.
					    proxyWorkspace.refresh();
					    // 9. always get current number after delivery, need it later when delivering/propagating baselines				
					    targetBaselineISN = (new Integer(proxyWorkspace.getProperty(PropertyName.XCM_last_isn).getValueAsString())).intValue();
					}
					// 10. check if repository supports baseline
					if ( RepositoryFunctionality.supportsFunctionality(targetSession, ERepositoryFunctionality.BASELINE) ) {
						return createBaselineInTarget(baseline, proxyWorkspace, targetBaselineISN);
					}
					// 11. return succesfully if repository does not support baseline
					return null;
				}
			} else {
				// 12. return succesfully if baseline already exists in target
				IResource baselineInTarget = getBaseline(targetSession);
				// Here proxyWorkspace becomes the baseline's own workspace in the target, while
				// propagationList and exportFile keep their previous values.
				proxyWorkspace = getWorkspace(targetSession, baselineInTarget);
				return baselineInTarget;
			}
		} catch (Exception e) {
			throw new CommandLineException(MessageFormat.format(Messages.getString("BaselinePropagator.PropagationOfBaselineFailed_Exception"), //$NON-NLS-1$
											baselinePath.toString(), e.getMessage()), e);
		}
	}
	
    /**
     * Returns null until propagate has run.
     */
    public IResource getProxyWorksapce() {
        return proxyWorkspace;
    }
    
    public IResource getPropagationList() {
        return propagationList;
    }

    public File getExportFile() {
    	return exportFile ; 
    }
    
	/**
	 * The same baselinePath is used for both sessions, so source and target baselines are compared
	 * at an identical path.
	 */
	private IResource getBaseline(Session session) throws ResponseParsingException, IOException {
		PropertyNamesList pnl = new PropertyNamesList();
		pnl.add(PropertyName.DAV_displayname );
		pnl.add(PropertyName.DAV_comment     ); 
		pnl.add(PropertyName.DAV_workspace   );
		pnl.add(PropertyName.DAV_getlastmodified );
		pnl.add(PropertyName.XCM_resourceid         );
		pnl.add(PropertyName.XCM_isn                );
		return Resource.fetchResource( session, baselinePath, pnl );
	}

	/**
	 * Identity is decided by XCM_resourceid alone. createBaselineInTarget copies that id, so a
	 * second run over the same baseline ends in the "already exists" branch.
	 */
	private boolean checkBaselineInTarget(IResource baseline) throws ResponseParsingException, IOException {
		if ( resourceExists(targetSession, baseline.getPath()) ) {
			IResource baselineInTarget = getBaseline(targetSession);
			if ( 	baseline.getProperty(PropertyName.XCM_resourceid).getValueAsString().
					equals(baselineInTarget.getProperty(PropertyName.XCM_resourceid).getValueAsString()) ) {
				println(MessageFormat.format(Messages.getString("BaselinePropagator.BaselineAlreadyExistsInTarget"), baseline.getPath().toString())); //$NON-NLS-1$				
				return false; // Everything is fine, since the Baseline's got the same ID and thus is the same one.
			} else {
				throw new CommandLineException(MessageFormat.format(Messages.getString("BaselinePropagator.BaselinePropagationFailed_NameClash"), //$NON-NLS-1$
										baseline.getPath().toString(), baseline.getPath().toString()));
			}
		} else {
			return true;
		}
	}

	/**
	 * Walks the slash-separated name and creates each missing collection in order. For example,
	 * "ws/proxies/R/a" checks /ws/, /ws/proxies/, /ws/proxies/R/ and /ws/proxies/R/a/.
	 * StringTokenizer skips empty tokens, so a leading slash in the input adds nothing.
	 */
	private IResource getOrCreateTargetWorkspaceFolder(String workspaceFolderName) throws ResponseParsingException, IOException {
		StringTokenizer strTok = new StringTokenizer(workspaceFolderName, "/");
		String path = "/";
		while (strTok.hasMoreTokens()) {
			path = path + strTok.nextToken() + "/";
			Path folderPath = new Path(path);
			if (!resourceExists(targetSession, folderPath)) {
				MkColRequest mkColRequest = new MkColRequest(targetSession, folderPath);
				mkColRequest.execute(new FailOnAllResponsesAdapter() {
					public void process_201_Created(CreatedResponse response) {
						println(MessageFormat.format(Messages.getString("BaselinePropagator.CreatedFolder"), targetSession.getID() + ":" + folderPath.toString())); //$NON-NLS-1$ 
					}
				});
			}
		}
		// XCM_workspace_enabled is set to "T" on the last folder every time, whether or not it was
		// just created.
		Path workspaceFolderPath = new Path(path);
		IResource targetWorkspaceFolder = Resource.fetchResource(targetSession, workspaceFolderPath, new PropertyNamesList());
		targetWorkspaceFolder.setProperty(PropertyName.XCM_workspace_enabled, "T");
		return targetWorkspaceFolder;
	}

	private IResource getWorkspace(Session session, IResource baseline) throws ResponseParsingException, IOException {
		PropertyNamesList pnl = new PropertyNamesList();
		pnl.add(PropertyName.DAV_displayname );
		pnl.add(PropertyName.XCM_resourceid         );
		pnl.add(PropertyName.XCM_workspace_owner_repositoryid         );
		pnl.add(PropertyName.XCM_last_isn                );
		return Resource.fetchResource( session, baseline.getProperty(PropertyName.DAV_workspace).getValueAsPath(), pnl );
	}

	private IResource getOrCreateTargetWorkspace(IResource sourceWorkspace, int proxyWspNo) throws ResponseParsingException, IOException {
		// Folder is "/ws/proxies/", then the owner repository id, then "_n" when n > 0, then "/",
		// then the source workspace's parent path minus its first four characters. For example,
		// owner R1, n=2 and a parent printing as /ws/a/b give /ws/proxies/R1_2/a/b.
		String targetWorkspaceFolder = "/ws/proxies/" + sourceWorkspace.getProperty(PropertyName.XCM_workspace_owner_repositoryid).
									   getValueAsString() + (proxyWspNo == 0 ? "" : "_" + proxyWspNo) + "/" + 
									   sourceWorkspace.getPath().getParent().
									   toString().substring(4);
		String targetWorkspaceName = sourceWorkspace.getProperty(PropertyName.DAV_displayname).getValueAsString();
		Path targetWorkspacePath = new Path(getOrCreateTargetWorkspaceFolder(targetWorkspaceFolder).getPath().toString() + "/" + targetWorkspaceName);
		// Only a newly created workspace is restricted and stamped with the BLP properties. An
		// existing one is left as found and is validated afterwards by checkWorkspaces.
		if (!resourceExists(targetSession, targetWorkspacePath)) {
			MkWorkspaceRequest mkWorkspaceRequest = new MkWorkspaceRequest(targetSession, targetWorkspacePath);
			mkWorkspaceRequest.execute(new FailOnAllResponsesAdapter() {
				public void process_201_Created(CreatedResponse response) {
					println(MessageFormat.format(Messages.getString("BaselinePropagator.CreatedWorkspace"), targetSession.getID() + ":" + targetWorkspacePath.toString())); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
			restrictWorkspace(targetSession, targetWorkspacePath);
			IResource targetWorkspace = Resource.fetchResource(targetSession, targetWorkspacePath, new PropertyNamesList());
			targetWorkspace.setProperty(BLP_proxy_owner_repositoryid, sourceWorkspace.getProperty(PropertyName.XCM_workspace_owner_repositoryid).getValueAsString());
			targetWorkspace.setProperty(BLP_proxy_owner_workspaceid, sourceWorkspace.getProperty(PropertyName.XCM_resourceid).getValueAsString());
			targetWorkspace.setProperty(BLP_proxy_last_isn, "0");
		}
		// Re-fetched with exactly the properties that checkWorkspaces, propagate and
		// createPropagationList read from the proxy.
		PropertyNamesList pnl = new PropertyNamesList();
		pnl.add(PropertyName.XCM_resourceid);
		pnl.add(PropertyName.XCM_workspace_owner_repositoryid);
		pnl.add(PropertyName.XCM_version_set_state);
		pnl.add(PropertyName.XCM_last_isn);
		pnl.add(BLP_proxy_owner_repositoryid);
		pnl.add(BLP_proxy_owner_workspaceid);
		pnl.add(BLP_proxy_last_isn);
		return Resource.fetchResource(targetSession, targetWorkspacePath, pnl);
	}

	/**
	 * The proxy must carry the source workspace's owner repository id and resource id in its BLP
	 * properties. Otherwise it belongs to a different source workspace, and propagation stops with
	 * an exception listing all compared values.
	 */
	private void checkWorkspaces(IResource sourceWorkspace, IResource targetWorkspace) throws IOException {
		if (!sourceWorkspace.getProperty(PropertyName.XCM_workspace_owner_repositoryid).getValueAsString().
			equals(targetWorkspace.getProperty(BLP_proxy_owner_repositoryid).getValueAsString()) || !
			sourceWorkspace.getProperty(PropertyName.XCM_resourceid).getValueAsString().equals
			(targetWorkspace.getProperty(BLP_proxy_owner_workspaceid).getValueAsString())) {
			throw new CommandLineException(MessageFormat.format(Messages.getString("BaselinePropagator.TargetWorkspaceIsNotAProxyOfSourceWorkspace_Exception"),  //$NON-NLS-1$
													targetWorkspace.getPath().toString(),sourceWorkspace.getPath().toString(), PropertyName.XCM_workspace_owner_repositoryid.toString(),
													sourceWorkspace.getProperty(PropertyName.XCM_workspace_owner_repositoryid).getValueAsString(), PropertyName.XCM_resourceid.toString(),
													sourceWorkspace.getProperty(PropertyName.XCM_resourceid).getValueAsString(), BLP_proxy_owner_repositoryid.toString(),
													targetWorkspace.getProperty(BLP_proxy_owner_repositoryid).getValueAsString(),BLP_proxy_owner_workspaceid.toString(),
													targetWorkspace.getProperty(BLP_proxy_owner_workspaceid).getValueAsString()));
		}
		// The proxy must also be in the "restricted" version set state, the state set by
		// restrictWorkspace at creation.
		if(!targetWorkspace.getProperty(PropertyName.XCM_version_set_state).getValueAsString().equals("restricted")) {
			throw new CommandLineException(MessageFormat.format(Messages.getString("BaselinePropagator.TargetWorkspaceIsNotInStateRestricted"), //$NON-NLS-1$
					targetWorkspace.getPath().toString(), "restricted", targetWorkspace.getProperty(PropertyName.XCM_version_set_state).getValueAsString())); //$NON-NLS-1$
		}
	}
	
	/**
	 * A proxy whose recorded ISN exceeds the source workspace's own last ISN is inconsistent, so
	 * propagation stops. Equal or lower values pass.
	 */
	private void checkISNs(IResource sourceWorkspace, int sourceWorkspaceLastIsn,  IResource targetWorkspace, int targetWorkspaceLastIsn) {
		if (targetWorkspaceLastIsn > sourceWorkspaceLastIsn) {
			throw new CommandLineException(MessageFormat.format(Messages.getString("BaselinePropagator.PropagationOfBaselineFailedBecauseProxyHasUnexpectedState"), //$NON-NLS-1$
					baselinePath.toString(), targetWorkspace.getPath().toString(), BLP_proxy_last_isn, new Integer(targetWorkspaceLastIsn), 
					sourceWorkspace.getPath().toString(), PropertyName.XCM_last_isn.toString(), new Integer(sourceWorkspaceLastIsn)));
		} 
	}

	private IResource createPropagationList(IResource sourceWorkspace, int fromISN, int toISN, IResource baseline, IResource targetWorkspace) throws IOException {
		// Built from the baseline display name with '#' replaced by '_', the source workspace id,
		// the target owner repository id and id, and Date.toString with spaces and colons
		// replaced. The timestamp separates runs made at different seconds.
		String propagationListName = baseline.getProperty(PropertyName.DAV_displayname).getValueAsString().replace('#', '_') + 
									 "_" + sourceWorkspace.getProperty(PropertyName.XCM_resourceid).getValueAsString() + "_" +
									 targetWorkspace.getProperty(PropertyName.XCM_workspace_owner_repositoryid).getValueAsString() + "_" +
									 targetWorkspace.getProperty(PropertyName.XCM_resourceid).getValueAsString() + "_" + 
									 new Date().toString().replace(' ', '_').replace(':', '_');
		Path propagationListPath = new Path((new PropListValue(propagationListName)).getFullPath());
		
		// An unfilled proxy has last ISN 0, so the range starts at 1. For example, from 0 to 40
		// sends 1 and 41, and from 25 to 40 sends 25 and 41.
		if (fromISN == 0) { 
			fromISN++;
		}
		MkPropagationListRequest request = new MkPropagationListRequest(sourceSession, propagationListPath, sourceWorkspace.getPath(), true, null, null, fromISN, toISN + 1);	
		request.execute(new FailOnAllResponsesAdapter() {				
			public void process_201_Created(CreatedResponse response) {
				println(MessageFormat.format(Messages.getString("BaselinePropagator.CreatedPropagationList"), propagationListPath.toString())); //$NON-NLS-1$
			}
			
			// 207 reports a created list together with colliding resources. They are printed as a
			// table only when a writer exists.
			public void process_207_MultiStatus(MultiStatusResponse response) {						
				println(MessageFormat.format(Messages.getString("BaselinePropagator.CreatedAndPopulatedPropagationList"), propagationListPath.toString())); //$NON-NLS-1$
				Resource[] collidingResources = response.getResources();
				if (collidingResources.length > 0) {
					println(Messages.getString("BaselinePropagator.CollidingResources")); //$NON-NLS-1$
					if (writer != null) {
						writer.print(new ResourcePropertiesTableModel(collidingResources));
					}
				}
			}
		});
		
		IResource propagationList = Resource.fetchResource(sourceSession, propagationListPath, new PropertyNamesList());		
		// The list is set to "closed" before it is exported in exportImportPropagationList.
		propagationList.setProperty(PropertyName.XCM_version_set_state, "closed");
		return propagationList;
	}	
	
	private void exportImportPropagationList(IResource propagationList) throws ResponseParsingException, IOException {
		// Stored in the field before export, so getExportFile returns the path even if the file is
		// deleted below.
		exportFile = new File(tempDir, propagationList.getPath().toName().replace('#', '_'));
		Exporter exporter = new Exporter(sourceSession, writer, propagationList.getPath(), false, null, null, exportFile);
		exporter.export();
		Importer importer;
		if (maxSegmentSize == 0) {
			importer = new Importer(targetSession, writer, exportFile);		
		} else {
			importer = new Importer(targetSession, writer, exportFile, maxSegmentSize);
		}
		importer.doImport();
		// If export or import throws, this line is not reached and the file stays in tempDir
		// regardless of keepExports.
		if (!keepExports && exportFile.exists()) {
			exportFile.delete();
		}
	}
	
	/**
	 * The source baseline's DAV_getlastmodified is parsed with the HTTP date formatter and passed
	 * with "keep" to the integrate request. A ParseException rises to propagate, which wraps it.
	 */
	private void integratePropagationList(IResource propagationList, IResource targetWorkspace, IResource baseline) throws ResponseParsingException, IOException, ParseException{
		// a. Get creation time of baseline in source	
		String baselineCreationTimeString = baseline.getProperty(PropertyName.DAV_getlastmodified).getValueAsString();
		DateFormat df = DateUtil.createHttpDateFormatter();
		Date baselineCreationTime = df.parse(baselineCreationTimeString);
		// b. perform integrate into target baseline
		IntegrateRequest integrateRequest = new IntegrateRequest(targetSession, propagationList.getPath(), 
																 targetWorkspace.getPath(), "keep", baselineCreationTime);	
		// Both 204 and 207 count as success and print the same message.
		integrateRequest.execute(new FailOnAllResponsesAdapter () {
			public void process_204_NoContent(NoContentResponse response) {
				message();
			}

			public void process_207_MultiStatus(MultiStatusResponse response) {
				message();
			}
			
			private void message() {
				println(MessageFormat.format(Messages.getString("BaselinePropagator.IntegratedInto"),  //$NON-NLS-1$
											 propagationList.getPath(), targetSession.getID() + ":" + targetWorkspace)); //$NON-NLS-1$
			}
		});
	
		
	}
	
	/**
	 * The target baseline gets the source name, comment and resource id, plus the ISN read from
	 * the proxy after integration.
	 */
	private IResource createBaselineInTarget(IResource baseline, IResource targetWorkspace, int isn) throws IOException, PreconditionFailedException{
		String baselineName = baseline.getPath().getName();
		String comment = baseline.getProperty(PropertyName.DAV_comment).getValueAsString();
		String baselineID = baseline.getProperty(PropertyName.XCM_resourceid).getValueAsString();
		IResource baselineInTarget = targetWorkspace.createBaseline(baselineName, isn, comment, baselineID);	
		println(MessageFormat.format(Messages.getString("BaselinePropagator.CreatedBaseline"), baselineName)); //$NON-NLS-1$		
		return baselineInTarget;
	}
	
	private void restrictWorkspace(Session session, Path workspace) throws IOException, ResponseParsingException{
		setVersionSetState(session, workspace, "restricted");
	}
	
	/**
	 * Sets the version set state
	 * 
	 */
	private void setVersionSetState(Session session, Path workspace, String state) throws IOException, ResponseParsingException {
		// Maps the single property XCM_version_set_state to the requested state for one PROPPATCH.
		Map propertySettings = new HashMap();
		propertySettings.put(PropertyName.XCM_version_set_state, state);
		// A 207 is success only if the first resource's property status is 200. Any other status
		// throws CommandLineException, and a plain 200 is treated as success directly.
		new ProppatchRequest(session, workspace, propertySettings, null).execute(new FailOnAllResponsesAdapter() {			
			public void process_207_MultiStatus(MultiStatusResponse response) {
				Resource[] resources = response.getResources();
				Property p = resources[0].getProperty(PropertyName.XCM_version_set_state);
				if (p.getDeltaVStatus().is_200_OK()) { 
					println(MessageFormat.format(Messages.getString("BaselinePropagator.SettingWorkspaceState"), session.getID() + ":" + workspace.toString(), state)); //$NON-NLS-1$
				} else {
					throw new CommandLineException(MessageFormat.format(Messages.getString("BaselinePropagator.FailedSettingWorkspaceState_Exception"), //$NON-NLS-1$
											session.getID() + ":" + workspace.toString(), state)); //$NON-NLS-1$
				}
			} 			

			public void process_200_Ok(OkResponse response) {
				println(MessageFormat.format(Messages.getString("BaselinePropagator.SettingWorkspaceState"), session.getID() + ":" + workspace.toString(), state)); //$NON-NLS-1$
			}
		});
	}

	/**
	 * Depth-0 PROPFIND asking only for the display name. A 207 means the resource exists and a 404
	 * means it does not.
	 */
	private boolean resourceExists(Session session, Path path) throws IOException, ResponseParsingException {
		PropfindRequest propfindRequest = new PropfindRequest(session, path, "0", 
															  (new PropertyNamesList()).add(PropertyName.DAV_displayname));
		propfindRequest.execute(new FailOnAllResponsesAdapter() {
			public void process_207_MultiStatus(MultiStatusResponse response) {
				result = true;
			}
			
			public void process_404_NotFound(NotFoundResponse response) {
				result = false;
			}
		});
		// Returns the value the callback just wrote into the shared field.
		return result;
	}

    /**
     * Does nothing when no writer was given.
     */
    private void println(String message) {
        if (writer != null) {
            writer.println(message);
        }
    }
}
