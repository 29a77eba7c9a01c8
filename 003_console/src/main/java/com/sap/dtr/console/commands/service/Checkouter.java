package com.sap.dtr.console.commands.service;

import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.CheckoutRequest;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.Session;

import java.io.IOException;

/**
 * Helper class for checkout calls.
 */
public class Checkouter {
	private Session session;

	/**
	 * Creates a new Checkouter.
	 * 
	 * @param session the session
	 */
	public Checkouter(Session session) {
		this.session = session;
	}
	
	/**
	 * Performs a checkout of <code>resource</code> into <code>activity</code>
	 * and returns the created working resource.
	 * 
	 * @param resource the path of the resource to checkout
	 * @param activity the path of the activity into which to check out
	 * @param exclusive whether the checkout is exclusive
     * 
	 * @return a working resource representing the result of the check out	 */
	public Resource checkout(Path resource, Path activity, boolean exclusive) 
		throws IOException 
	{
		CheckoutRequest checkout = new CheckoutRequest (session, resource, activity, exclusive);

		// A local class holds the working resource found by the callback, which an anonymous
		// adapter could not hand back through a local variable.
		class MyResponseAdapter extends FailOnAllResponsesAdapter {
			Resource ret = null;
			
			public void process_200_Ok(OkResponse response) {
				// The working resource created by the checkout is taken from the location header
				// of the 200 response.
				Href workingResource = new Href(response.getHeaders().get("location").value());
				ret = new Resource(workingResource.getPath(), session);
			}
		}
		
		MyResponseAdapter ra = new MyResponseAdapter();
		checkout.execute(ra);		
		// Null unless process_200_Ok ran.
		return ra.ret;
	}

}
