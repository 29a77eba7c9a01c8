/*
 * Creates an activity with the caller's name under /act/ on the session and returns its path. The
 * path is built locally rather than read from the reply, and a 200 reply is the only one given a
 * handler.
 */
package com.sap.dtr.console.util;

import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.UnexpectedResponseStatusException;
import com.sap.dtr.console.deltav.MkActivityRequest;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.Session;

import java.io.IOException;

public class MkActivityTemplate 
{
	private Session session;
	
	public MkActivityTemplate ( Session session )
	{
		this.session = session;
	}
	
	public Path createActivity ( String activityName ) throws IOException, UnexpectedResponseStatusException
	{
		Path p = new Path ("/act/" + activityName ); //$NON-NLS-1$
	
		MkActivityRequest mkActivityRequest = new MkActivityRequest (this.session, p);
		mkActivityRequest.execute (new FailOnAllResponsesAdapter()
			{
				public void process_200_Ok(OkResponse response) {
				};
			});
		return p;
	}
}
