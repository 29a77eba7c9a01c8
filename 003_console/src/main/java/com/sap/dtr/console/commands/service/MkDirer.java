/*
 * Creates a collection with an MKCOL request and reports whether the server answered that it
 * created one.
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.UnexpectedResponseStatusException;
import com.sap.dtr.console.deltav.ConflictResponse;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.MkColRequest;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;

import java.io.IOException;

public class MkDirer 
{
	private Session session;

	public MkDirer (Session session)
	{
		this.session = session;
	}

	/** 
	 * @return true, if dir was newly created, false if it already existed.
	 */
	public boolean mkdir (Path path, final boolean ignoreExisting) 
		throws IOException, ResponseParsingException
	{
		MkColRequest request = new MkColRequest (session, path);


		// A local class with a mutable field lets the result set in the callback be read after
		// execute returns.
		class MyResponseAdapter extends FailOnAllResponsesAdapter 
		{
			boolean created = false;
			public void process_201_Created (CreatedResponse response) {
				created = true;
			}
			/**
			 * A 200 is treated like a 201, so both count as newly created.
			 */
			public void process_200_Ok (OkResponse response) {
				created = true;
			}
			/**
			 * With ignoreExisting, a 409 is swallowed and mkdir returns false; otherwise it
			 * throws.
			 */
			public void process_409_Conflict (ConflictResponse response) 
			{
				if (! ignoreExisting) 
				{
					throw new UnexpectedResponseStatusException (response);
				}
			}
		}

		MyResponseAdapter ra = new MyResponseAdapter ();
		request.execute (ra);
		return ra.created;
	}
}
