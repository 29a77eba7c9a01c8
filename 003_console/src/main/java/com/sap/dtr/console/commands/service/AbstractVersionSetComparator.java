/*
 * Compares two version sets held on one repository connection by sending a single HTTP GET to a
 * report path. Subclasses supply that path, the name of the compared entity, any extra query
 * parameters and the parser for the response body. compare builds the query from both sessions'
 * directories and the version set paths, then runs the request on the first session or on a clone
 * of it. It caches the parsed iterator, so later calls and getDiffs return that same object.
 * setFolderPath therefore only takes effect if it is called before the first request.
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.basis.Codecs;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.GetRequest;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

public abstract class AbstractVersionSetComparator {

	private final Session session1;
	private final Session session2;
	private final IResource versionSet1;
	private final IResource versionSet2;

	private boolean comparing = false;
	private boolean compared = false;
	private String folderPath;

	/**
	 * Stays null until compare gets past the version set check, and is then reused by every later
	 * call.
	 */
	private Iterator comparisonResult = null;
	
	/**
	 * Both sides use one session, so the connection check in compare compares that session's
	 * connection with itself.
	 */
	public AbstractVersionSetComparator(Session session, IResource versionSet1, IResource versionSet2) {
		this(session, versionSet1, session, versionSet2);
	}
	
	public AbstractVersionSetComparator(Session session1, IResource versionSet1, Session session2, IResource versionSet2) {
		this.session1 = session1;
		this.session2 = session2;
		this.versionSet1 = versionSet1;
		this.versionSet2 = versionSet2;
	}
	
	public final Path getVersionSet1Path() {
		return versionSet1 != null ? versionSet1.getPath() : null;
	}
	
	public final Path getVersionSet2Path() {
		return versionSet2 != null ? versionSet2.getPath() : null;
	}
	
	public final Session getSessionForVersionSet1() {
		return session1;
	}
	
	public final Session getSessionForVersionSet2() {
		return session2;
	}
	
	public final void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}
	
	public final Iterator compare() throws ResponseParsingException, IOException {
		return compare(false);
	}
	
	public final Iterator compare(boolean copySession) throws ResponseParsingException, IOException {
		comparing = true;
		// A missing version set returns null and caches nothing, so a later call tries again.
		if (versionSet1 == null || versionSet2 == null)	{
			//nothing to compare without both version sets
			compared = true;
			comparing = false;
			return null;
		}
		//if diffs have been already compared -> report the existing diffs
		if (comparisonResult != null) {
			compared = true;
			comparing = false;
			return comparisonResult; 
		}
		// An empty placeholder that becomes the result unless process_200_Ok replaces it with the
		// parsed body.
		comparisonResult = new Iterator()
		{
			 public boolean hasNext() {return false;}
			 public Object next() {return null;}
			 public void remove()  {}
		};
		// Both version sets go into one request, so their sessions must share a connection;
		// otherwise a CommandLineException is thrown.
		if (session1.getConnection().equals(session2.getConnection())) {
			String path = getReportPath();
			StringBuffer params = new StringBuffer();
			params.append("?");
			// For an entity name "E" the query reads ?leftE=<encoded
			// directory+path>&rightE=<encoded directory+path>&xmlOutput=on&command=Compare,
			// followed by folderPath and any extra parameters.
			params.append("left" + getCompareEntity() + "=");
			params.append(Codecs.URLEncode(session1.getDirectory().append(versionSet1.getPath()).toString(), "UTF8"));
			params.append("&");
			params.append("right" + getCompareEntity() + "=");
			params.append(Codecs.URLEncode(session2.getDirectory().append(versionSet2.getPath()).toString(), "UTF8"));
			params.append("&");
			params.append("xmlOutput=on");
			params.append("&");
			params.append("command=Compare");
			if (folderPath != null) {
				params.append("&");
				params.append("folderPath=");
				params.append(Codecs.URLEncode(folderPath, "UTF8"));
			}
			// These strings are appended as given, with no URL encoding, so subclasses must pass
			// them already encoded.
			String[] additionalParams = getAdditionalReportParameters();
			if (additionalParams != null) {
				for (int i = 0; i < additionalParams.length; i++) {
					params.append("&");
					params.append(additionalParams[i]);
				}
			}
			path += params;
			// The request always goes through the first session, or through a clone of it when
			// copySession is true.
			GetRequest get = new GetRequest(copySession ? copySession(session1) : session1, new Path(path));
			get.execute(new FailOnAllResponsesAdapter() {
				public void process_200_Ok(OkResponse response) {
					comparisonResult = parseCompareResult(response.getBody());
				}
			});
			compared = true;
			comparing = false;
			return comparisonResult;
		} else {
			throw new CommandLineException(Messages.getString("AbstractVersionSetComparator.VersionSetsinDifferentRepositories_Exception")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Wraps CloneNotSupportedException in an unchecked exception, because compare declares only
	 * parsing and I/O failures.
	 */
	private Session copySession(Session session) {
		try {
			return (Session) session.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	
	public final boolean isComparing() {
		return comparing;
	}
	
	public final boolean isCompared() {
		return compared;		
	}
	
	/**
	 * On first use this runs compare without cloning the session; after that it returns the cached
	 * result, which is null when a version set was missing.
	 */
	public final Iterator getDiffs() throws ResponseParsingException, IOException {
		if (!compared) {
			return compare();
		} else {
			return comparisonResult;
		}
	}

	protected abstract String getReportPath();
	
	protected abstract String getCompareEntity();
	
	protected abstract Iterator parseCompareResult(InputStream body);
	
	/**
	 * The default adds nothing; overriding classes return whole name=value strings.
	 */
	protected String[] getAdditionalReportParameters() {
		return null;
	}
}
