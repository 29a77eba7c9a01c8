/*
 * Checks out a version-controlled resource into an activity and returns the working resource path.
 * The path is taken from the location header of a 200 reply. checkoutIfExists also handles a 404
 * reply, and then returns the field without setting it.
 */
package com.sap.dtr.console.util;

import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.UnexpectedResponseStatusException;
import com.sap.dtr.console.deltav.CheckoutRequest;
import com.sap.dtr.console.deltav.NotFoundResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.Session;

import java.io.IOException;

public class CheckoutTemplate 
{
	private Session session;
	
	/**
	 * Holds the working resource from the latest 200 reply and is never cleared. After a 404,
	 * checkoutIfExists therefore returns null only if this instance has never had a successful
	 * checkout.
	 */
	private Path workingResource;
	
	public CheckoutTemplate ( Session session )
	{
		this.session = session;
	}
	
	public Path checkout (Path vcrPath, Path activityPath) throws IOException, UnexpectedResponseStatusException
	{
		CheckoutRequest checkout = new CheckoutRequest (this.session, vcrPath, activityPath, false);
		
		checkout.execute (new FailOnAllResponsesAdapter () 
			{
				public void process_200_Ok(OkResponse response) {
					CheckoutTemplate.this.workingResource =
						new Href (response.getHeaders().get ("location").value ()).getPath(); //$NON-NLS-1$
				}
			});
		
		return this.workingResource;
	}
	
	public Path checkoutIfExists (Path vcrPath, Path activityPath) throws IOException, UnexpectedResponseStatusException
	{
		CheckoutRequest checkout = new CheckoutRequest (this.session, vcrPath, activityPath, false);
		
		checkout.execute (new FailOnAllResponsesAdapter () 
			{
				public void process_200_Ok(OkResponse response) {
					CheckoutTemplate.this.workingResource =
						new Href (response.getHeaders().get ("location").value()).getPath(); //$NON-NLS-1$ 
				}
				// An empty 404 handler lets a missing resource pass without setting the working
				// resource.
				public void process_404_NotFound(NotFoundResponse response) {
					/* intentionally empty, just ignore */
				};
			});
		
		return this.workingResource;	
	}
	
	
}
