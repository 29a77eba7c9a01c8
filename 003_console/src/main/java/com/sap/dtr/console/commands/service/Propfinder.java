/*
 * Runs PROPFIND requests and returns the resources from the 207 multistatus reply; all four public
 * methods share this through handleRequest. The two single-property variants query depth 0 and
 * read the property from the first returned resource, as a string or as an Href.
 */
package com.sap.dtr.console.commands.service;

import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.PropfindRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;

public class Propfinder 
{
	private final Session session;
	
	public Propfinder (Session session)
	{
		this.session = session;
	}
	
	public Resource[] propfind (Path path, String depth, PropertyNamesList properties)
		throws IOException, ResponseParsingException
	{
		PropfindRequest req = new PropfindRequest (session, path, depth, properties);
		return handleRequest (req);
	}
	
	public String propfind (Path path, PropertyName property)
		throws IOException, ResponseParsingException
	{
		PropfindRequest req = new PropfindRequest (session, path, "0", new PropertyNamesList ().add (property));
		// Depth 0 yields only the resource at path, so element 0 is that resource.
		return handleRequest (req) [0].getProperty (property).getValueAsString ();
	}
	
	public Href propfindHref (Path path, PropertyName property)
		throws IOException, ResponseParsingException
	{
		PropfindRequest req = new PropfindRequest (session, path, "0", new PropertyNamesList ().add (property));
		return handleRequest (req) [0].getProperty (property).getValueAsHref ();
	}
	
	/**
	 * The boolean is passed straight to the request in place of a property list.
	 */
	public Resource[] propfind (Path path, String depth, boolean propname)
		throws IOException, ResponseParsingException
	{
		PropfindRequest req = new PropfindRequest (session, path, depth, propname);
		return handleRequest (req);
	} 
	
	private Resource[] handleRequest (PropfindRequest req)
		throws IOException
	{
		// The adapter keeps the resources from the 207 callback; without a 207 reply, getResources
		// returns null.
		MyResponseAdapter adapater = new MyResponseAdapter();
		req.execute (adapater);
		return adapater.getResources ();
	}
	
	class MyResponseAdapter extends FailOnAllResponsesAdapter
    {
    	Resource[] resources;
    
        public void process_207_MultiStatus (MultiStatusResponse response) 
        {
            resources = response.getResources ();
        }
    
        public Resource[] getResources ()
        {
            return resources;
        }
    }
}
