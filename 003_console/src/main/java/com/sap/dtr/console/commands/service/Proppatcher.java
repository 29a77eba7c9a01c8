/*
 * Sets one property on a resource by sending a PROPPATCH with a single-entry map from property
 * name to value.
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ProppatchRequest;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.namespace.PropertyName;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Proppatcher 
{
	private Session session;

	public Proppatcher (Session session)
	{
		this.session = session;
	}

   	public void setProperty (Path resource, PropertyName prop, String value)
   		throws IOException
   	{
   		Map setting = new HashMap ();
   		setting.put (prop, value);
   		ProppatchRequest request = new ProppatchRequest (session,
   														 resource,
   														 setting,
   														 null);
   		// Both 207 and 200 replies are accepted and their bodies are not read, so the method
   		// returns normally for either.
   		request.execute (new FailOnAllResponsesAdapter ()
	    {
		    public void process_207_MultiStatus (MultiStatusResponse response) 
		    {}
		
		    public void process_200_Ok (OkResponse response) 
		    {}
	    });
   	}
}
