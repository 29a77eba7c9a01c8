/*
 * Uploads a local export file to the repository, either in one import request or in segments when
 * the file exceeds the server's request size limit. doImport first fetches that limit with a root
 * PROPFIND unless a nonzero size was given. The segmented path reads a version set ID from the
 * file header and starts a segmented import, which yields a working propagatable. It then lists
 * that resource's segments, PUTs consecutive slices of one file stream into them in order, and
 * sends the completion request. workingPropagatable and segments are fields because the response
 * callbacks fill them.
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.cmdlinefwk.ICommandLineResponseWriter;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.HttpBody;
import com.sap.dtr.console.deltav.ImportRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.PutRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.io.StreamUtil;
import com.sap.dtr.console.io.UnexpectedEndOfStreamException;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

public class Importer
{
	private final Session session;
	private final File fileToImport;
	private final ICommandLineResponseWriter writer;
	private int maxSegmentSize = 0; // 0: the correct value is fetched from the server later on
	private Propfinder propfinder;
	
	Resource workingPropagatable;
	Resource[] segments;
	
	public Importer (Session session,
					 ICommandLineResponseWriter writer,
					 File fileToImport)
	{
		this.session = session;
		this.writer = writer;
		this.fileToImport = fileToImport;
		
		this.propfinder = new Propfinder (session);
	}
	
	/**
	 * A nonzero maxSegmentSize skips the server lookup; passing 0 behaves like the other
	 * constructor.
	 */
	public Importer (Session session,
					 ICommandLineResponseWriter writer,
					 File fileToImport,
					 int maxSegmentSize)
	{
		this.session = session;
		this.writer = writer;
		this.fileToImport = fileToImport;
		this.maxSegmentSize = maxSegmentSize;
		
		this.propfinder = new Propfinder (session);
	}
	
	public void doImport () 
		throws IOException, UnexpectedEndOfStreamException, ResponseParsingException
	{
		if (maxSegmentSize == 0) {
			Resource[] ret = propfinder.propfind (Path.ROOT,
							  			   		  "0",
							  			   		  new PropertyNamesList ().add (PropertyName.XCM_max_request_content_length));
			// Depth 0 returns only the root itself, so the first resource holds the limit, parsed
			// as a decimal integer.
			maxSegmentSize = Integer.parseInt ((String) ret [0].getProperty (PropertyName.XCM_max_request_content_length).getValue ());
		}
		
		long importFileLength = fileToImport.length ();
		
		// A file exactly as long as the limit still goes in one request.
		if (importFileLength <= maxSegmentSize) {
			doNormalImport ();
		} else {
			doSegmentedImport ();
		}
		
		println (MessageFormat.format (Messages.getString ("Importer.ImportFinished"), fileToImport.getAbsolutePath ()));
	}
	
	private void doNormalImport ()
		throws IOException, ResponseParsingException
    {
		println (MessageFormat.format (Messages.getString ("Importer.PerformingNonSegmentedImport"), 
									   fileToImport.getAbsolutePath (),
									   new Long (fileToImport.length ())));
		
		ImportRequest importRequest = ImportRequest.createNormalImportRequest (session, fileToImport);
		importRequest.execute (new FailOnAllResponsesAdapter () {
			public void process_207_MultiStatus (MultiStatusResponse response) {
				println (MessageFormat.format (Messages.getString ("Importer.Imported"), 
							   	   			   response.getResources (new Path ("/nonvresbyid")) [0].getPath ()));
			}
		});
    }
	
	private void doSegmentedImport ()
		throws IOException, UnexpectedEndOfStreamException, ResponseParsingException
	{
		println (MessageFormat.format (Messages.getString ("Importer.PerformingSegmentedImport"), 
									   fileToImport.getAbsolutePath (),
									   new Long (fileToImport.length ()),
	   								   new Integer (maxSegmentSize))); 
		
		FileInputStream fileInputStream = new FileInputStream (fileToImport);
		// The header is read on a separate stream that is then closed, so the upload stream below
		// starts at byte 0.
		String versionSetID = extractVersionSetID (fileInputStream);
		fileInputStream.close ();
		
		fileInputStream = new FileInputStream (fileToImport);
		long importFileLength = fileToImport.length ();
 
		// Example: 250 bytes with a limit of 100 gives 2 full segments and a 50-byte remainder, so
		// 3 segments with a 50-byte last one; 200 bytes gives exactly 2.
		int segmentCount = (int) (importFileLength / maxSegmentSize);
		long lastSegmentLength = importFileLength % maxSegmentSize;
		if (lastSegmentLength > 0) segmentCount++;
		
		// 1. create the working propagatable
		ImportRequest segmentedImportStart = ImportRequest.createSegmentedImportStartRequest (session, versionSetID, segmentCount, importFileLength);
		segmentedImportStart.execute (new FailOnAllResponsesAdapter () {
			public void process_207_MultiStatus (MultiStatusResponse response) {
				workingPropagatable = response.getResources (new Path ("/wp")) [0];
				println (MessageFormat.format (Messages.getString ("Importer.CreatedWorkingPropagatble"),
						 					   workingPropagatable.getPath ()));
			}
		});
		
		// 2. list all segments
		Resource [] allSegments = propfinder.propfind (workingPropagatable.getPath (),
				   									   "1",
				   									   new PropertyNamesList ().add (PropertyName.DAV_displayname));
		// The first PROPFIND entry is the working propagatable itself, so it is dropped. The sizes
		// below assume the rest are segmentCount entries in upload order.
		segments = new Resource [allSegments.length - 1];
		System.arraycopy (allSegments, 1, segments, 0, allSegments.length - 1);
		
		// upload segment by segment by using PUT
		for (int i=0;i<segments.length;i++) {
			Resource segment = segments [i];
			// Only the last segment takes the remainder; every other segment, and the last one
			// when the length divides evenly, is maxSegmentSize bytes.
			long segmentSize = lastSegmentLength > 0 && i == (segments.length - 1) ? lastSegmentLength : maxSegmentSize;

			// All PUTs read from the same stream, so each one consumes the next segmentSize bytes
			// and the requests must run in this order.
			PutRequest putRequest = new PutRequest (session,
													segment.getPath (),
													new HttpBody (null, segmentSize, fileInputStream));

			final int currentSegmentNo = i+1; 
			putRequest.execute (new FailOnAllResponsesAdapter () {
				public void process_201_Created (CreatedResponse response) {
					println (MessageFormat.format (Messages.getString ("Importer.ImportedSegment"), 
												   new Integer (currentSegmentNo),
												   new Integer (segments.length),
												   new Long (segmentSize)));
				}
			});
		}
		
		fileInputStream.close ();
		
		// 3. complete the segmented import
		ImportRequest segmentedImportCompleted = ImportRequest.createSegmentedImportCompletedRequest (session, versionSetID, segmentCount, importFileLength);
		segmentedImportCompleted.execute (new FailOnAllResponsesAdapter () {
			public void process_207_MultiStatus (MultiStatusResponse response) {
				println (Messages.getString ("Importer.AllSegmentsImported"));
				println (MessageFormat.format (Messages.getString ("Importer.Imported"),
											   response.getResources (new Path ("/nonvresbyid")) [0].getPath ()));
			}
		});
	}
	
	private final int SIZEOF_LONG = 8;
	private final int HEADER_CONTROL_LENGTH = 46;
	
	private String extractVersionSetID (InputStream in)
		throws IOException, UnexpectedEndOfStreamException
	{
		// skip to the header length field, read it, skip the next 8 bytes and read the header XML
		StreamUtil.skipExactBytesCount (in, HEADER_CONTROL_LENGTH - SIZEOF_LONG);
		byte[] headerLengthBytes = StreamUtil.readExactBytesCount (in, SIZEOF_LONG);
		long headerSize = bytesToLong (headerLengthBytes, 0);
		
		StreamUtil.skipExactBytesCount (in, SIZEOF_LONG);
		
		byte[] header = StreamUtil.readExactBytesCount (in, (int) headerSize); 
		
		String headerXML = new String (header, "UTF-8");
		
		final String VERSION_SET_ID_KEY = "versionSet id=\"";
		final int VERSION_SET_ID_LENGTH = 36;
		
		int i = headerXML.indexOf (VERSION_SET_ID_KEY);
		// The ID is taken as the fixed 36 characters right after the key's opening quote, so the
		// header must contain the key. Example: a key found at 10 means the ID spans characters 25
		// to 60.
		i += VERSION_SET_ID_KEY.length ();
		
		return headerXML.substring (i, i + VERSION_SET_ID_LENGTH);
	}
	
	// reads 8 bytes starting at offset as a big-endian long
	private long bytesToLong (byte[] b, int offset) 
	{
		long value = 0;
		
		for (int i = 7; i >= 0; i--) {
			// Masking with 0xff stops negative bytes from sign-extending, and b[offset] lands in
			// the top byte. Example: seven zero bytes followed by 0x01 give 1, and 0x01 at
			// offset+6 gives 256.
			value += (((long) b [offset + i]) & 0xff) << (8 - i - 1)*8;
		}
		
		return value;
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
