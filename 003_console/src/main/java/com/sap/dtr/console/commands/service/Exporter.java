/*
 * Exports a repository subtree into a local file by sending one export request and writing its
 * reply to disk. On a 200 reply with no location header, the response body is the whole export and
 * is copied straight into the file. With a location header, the header's href names a collection
 * of segments. A depth-1 PROPFIND lists them, and each one is fetched with GET and appended to the
 * same stream in the listed order. Progress messages go to the writer only when one was given.
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.ExportRequest;
import com.sap.dtr.console.deltav.GetRequest;
import com.sap.dtr.console.deltav.HttpHeader;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.PropfindRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.io.StreamUtil;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;

/**
 * Performs an Export to a local file. You may want an export 
 * to start at a subfolder of the repository, not necessarily 
 * at the root.
 *
 */

public class Exporter 
{
	private Session session;
	private File localFile;
	private Path resourceToExport;
	private boolean includeHistory;
	private String targetRepositoryID;
	private String[] substitutions;
	
	private final ICommandLineResponseWriter writer;
	/**
	 * Filled by the PROPFIND callback in performSegmentedExport and read by the loop that follows
	 * it.
	 */
	private Resource[] members;
	
	/**
	 * @param targetRepositoryID ID of the target system
	 */
	public Exporter (Session session,
					 ICommandLineResponseWriter writer,
					 Path resourceToExport,
					 boolean includeHistory,
					 String targetRepositoryID,
					 String[] substitutions,
					 File localFile)
	{
		this.session = session;
		this.writer = writer;
		this.resourceToExport = resourceToExport;
		this.includeHistory = includeHistory;
		this.targetRepositoryID = targetRepositoryID;
		this.substitutions = substitutions;
		this.localFile = localFile;
	}
	
	public void export () throws IOException, ResponseParsingException
	{
		ExportRequest export = new ExportRequest (session,
												  resourceToExport,
												  includeHistory,
												  targetRepositoryID,
												  substitutions);
		export.execute (new FailOnAllResponsesAdapter()
		{
			public void process_200_Ok (OkResponse response) 
			{
				try {
					// Missing parent directories are created first; a bare file name has no parent
					// and needs none.
					File parent = localFile.getParentFile ();
					if (parent != null) {
						parent.mkdirs ();
					}
					FileOutputStream out = new FileOutputStream (localFile);
					
					HttpHeader workingPropagatable = response.getHeaders ().get ("location");
					if (workingPropagatable == null) {
						performNonSegmentedExport (response, out);
					} else {
						performSegmentedExport (workingPropagatable.value (), out);
					}
					// The stream is closed before the final message, so the reported length
					// includes every written byte.
					out.close ();
					
					println (MessageFormat.format (Messages.getString ("Exporter.ExportFinished"), 
									    		   resourceToExport,
									    		   localFile.getAbsolutePath (),
											 	   new Long (localFile.length ())));
					
				} catch (IOException e) {
					// The callback cannot throw checked exceptions, so I/O failures leave export
					// wrapped in a RuntimeException.
					throw new RuntimeException (e);
				}
			}
		});
	}
	
	private void performNonSegmentedExport (OkResponse response, OutputStream out) 
		throws IOException
	{
		println (MessageFormat.format (Messages.getString ("Exporter.PerformingNonSegmentedExport"), 
									   resourceToExport,
									   localFile.getAbsolutePath ()));
		
		InputStream in = response.getBody ();
		StreamUtil.copy (in, out);
	}
	
	private void performSegmentedExport (String workingPropagatable, OutputStream out)
		throws IOException, ResponseParsingException
	{
		println (MessageFormat.format (Messages.getString ("Exporter.PerformingSegmentedExport"), 
									   resourceToExport,
									   localFile.getAbsolutePath ()));
		  
		Href wp = new Href (workingPropagatable);
		// Depth 1 returns the segment collection plus its direct members; only the display name is
		// requested because just the paths are used.
		PropfindRequest propfind = new PropfindRequest (session,
				  										wp,
				  										"1",
				  										new PropertyNamesList ().add (PropertyName.DAV_displayname));
		propfind.execute (new FailOnAllResponsesAdapter () {
			public void process_207_MultiStatus (MultiStatusResponse response) {
				members = response.getResources ();
			}
		});
		
		//The first entry is the workingPropagatable itself, so we start with 1
		println (MessageFormat.format (Messages.getString ("Exporter.SegmentsToExport"), new Integer (members.length - 1)));
		// Segments are appended in the order the server lists them, so that order sets the file
		// layout. Example: four entries mean three GETs, for indexes 1 to 3.
		for (int i=1;i<members.length;i++) {
			GetRequest get = new GetRequest (session,
					  						 members [i].getPath ());
			get.execute (new FailOnAllResponsesAdapter () {
				public void process_200_Ok (OkResponse response) {
					try {
						InputStream responseBody = response.getBody (); 
						StreamUtil.copy (responseBody, out);
					} catch (IOException e) {
						throw new RuntimeException (e);
					}
				}
			});
			
			println (MessageFormat.format (Messages.getString ("Exporter.ExportedSegments"), new Integer (i))); 
		}
	}
	
	/**
	 * A null writer silences all progress output.
	 */
	private void println (String message)
	{
		if (writer != null) {
			writer.println (message);
		}
	}
}
