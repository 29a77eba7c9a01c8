/*
 * Creates a fusion resource at a path with an MKFUSION request, accepting a 201 reply without
 * further handling.
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.MkFusionRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;

import java.io.IOException;

public class Mkfusioner 
{
	private Session session;

	public Mkfusioner (Session session)
	{
		this.session = session;
	}

	public Resource createFusion (Path path) 
		throws ResponseParsingException, IOException
	{
		MkFusionRequest request = new MkFusionRequest (session, path);
		request.execute (new FailOnAllResponsesAdapter () {
			public void process_201_Created (CreatedResponse response) 
			{}
		});
		// The returned Resource is built from the requested path and session, not from the reply.
		return new Resource (path, session);
	}
}
