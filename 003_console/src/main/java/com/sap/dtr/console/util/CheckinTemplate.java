/*
 * Checks in an activity on the session. A 201 Created reply means success. A 207 reply is parsed
 * into resources, which are then thrown as a CheckinConflictsException.
 */
package com.sap.dtr.console.util;

import com.sap.dtr.console.CheckinConflictsException;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.UnexpectedResponseStatusException;
import com.sap.dtr.console.deltav.CheckinRequest;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.DefaultMultistatusResponseParser;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.Session;

import java.io.IOException;

public class CheckinTemplate 
{
	private Session session;
	
	/**
	 * The response callbacks write this during execute, and checkin reads it right after. The 201
	 * handler sets it back to null.
	 */
	private Resource[] conflicts;
	
	public CheckinTemplate (Session session)
	{
		this.session = session;
	}
	
	public void checkin ( Path activity ) throws CheckinConflictsException, IOException, UnexpectedResponseStatusException
	{
		CheckinRequest checkin = new CheckinRequest (session, activity, false, false);
		
		checkin.execute (new FailOnAllResponsesAdapter() 
		{
			public void process_201_Created (CreatedResponse response) 
			{
				conflicts = null;
			} 
			public void process_207_MultiStatus(MultiStatusResponse response) 
			{
				DefaultMultistatusResponseParser parser = new DefaultMultistatusResponseParser (session);
				conflicts = parser.getResources();
			};
		});
		
		// Non-null only when the 207 handler ran, so any parsed resources, even an empty array,
		// end the call with an exception.
		if ( conflicts != null ) {
			throw new CheckinConflictsException(conflicts);
		}
	}

}
