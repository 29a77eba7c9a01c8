package com.sap.dtr.console.util;

import com.sap.dtr.console.CheckinConflictsException;
import com.sap.dtr.console.IgnoreAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.RevertRequest;
import com.sap.dtr.console.deltav.Session;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class CheckoutInPlaceTemplate 
{
	private Session session;
	
	private static DateFormat df = new SimpleDateFormat ("yyyyMMdd-HHmmssz"); //$NON-NLS-1$
	
	protected CheckoutInPlaceTemplate (Session session)
	{
		this.session = session;
	}
	
	private static int count = 0;
	
	/**
	 * The counter separates names created within the same second in this JVM. It restarts at 0 on
	 * every start.
	 */
	protected final String getUniqueSuffix ()
	{
		return df.format (new Date ()) + "_" + (count++); //$NON-NLS-1$
	}
	
	/**
	 * @return temporary activity that can be referred to from outside the class
	 */
	public final Path performModifyOrCreate (Path vcrPath) throws CheckinConflictsException, IOException
	{
		return perform (vcrPath, true);
	}
	
	public final Path performCreate ( Path vcrPath ) throws IOException, CheckinConflictsException
	{
		return this.perform (vcrPath, false);
	}
	
	private Path perform ( Path vcrPath, boolean modificationAllowed ) throws IOException, CheckinConflictsException
	{
		/*
		 * 1. MKACTIVITY
		 */
 		MkActivityTemplate mkact = new MkActivityTemplate (this.session);
		// MkActivityTemplate turns this into the activity path /act/checkout_in_place_<suffix>.
		String activityName = "checkout_in_place_" + getUniqueSuffix (); //$NON-NLS-1$
		Path checkoutInPlaceActivity = mkact.createActivity (activityName);
		
		// Cleared only after the checkin succeeds. The finally block reverts the activity whenever
		// it is still true.
		boolean exceptionThrownBeforeFinallyBlock = true;
		
		try // for finally
		{
			CheckoutTemplate checkoutTemplate = new CheckoutTemplate (this.session);
			
			Path checkoutInPlaceWorkingResource = null;
			
			boolean vcrExists = false;
			// The resource itself is checked out only when modification is allowed. A 404 leaves
			// the working resource null, and execution falls through to creation.
			if (modificationAllowed) {
				/*
				 *  2. MODIFY: check out the resource itself, if it already exists.
				 */
				checkoutInPlaceWorkingResource = checkoutTemplate.checkoutIfExists (vcrPath, checkoutInPlaceActivity);
				vcrExists = (checkoutInPlaceWorkingResource != null);
			}
			
			
			// Creation checks out the parent and names the new resource below it. For example,
			// vcrPath /a/b.txt checks out /a and works on <parent working resource>/b.txt.
			if ( !vcrExists ) 
			{
				/*
				 * 3. CREATE (when the resource does not exist or modification is not allowed):
				 * check out the parent and address the new resource below it.
				 */
				Path parentWorkingResource = checkoutTemplate.checkout (vcrPath.getParent(), checkoutInPlaceActivity);
				checkoutInPlaceWorkingResource = parentWorkingResource.append (vcrPath.getName());				
			}
			
			// vcrExists tells the subclass whether to edit an existing resource or create one at
			// this path.
			performModification (checkoutInPlaceWorkingResource, vcrExists);
			
			/*
			 * 4. CHECKIN
			 */
	 		CheckinTemplate checkinTemplate = new CheckinTemplate (this.session);
			checkinTemplate.checkin (checkoutInPlaceActivity);
			
			exceptionThrownBeforeFinallyBlock = false;
			return checkoutInPlaceActivity;
			
		}
		finally
		{
			/*
			 * 4'. cleanup (like a transaction) in case of errors ( = if finally block is invoked before return statement)
			 */
			if (exceptionThrownBeforeFinallyBlock)
				{
				// createActivity ran before the try block, so the activity is set here. A failure
				// in createActivity leaves nothing to revert.
				if (checkoutInPlaceActivity != null)
					{
						RevertRequest request = new RevertRequest (this.session, checkoutInPlaceActivity, "0" );//$NON-NLS-1$
						
						// Response statuses are ignored so that a failed revert does not add a
						// status error on top of the exception already propagating.
						request.execute (new IgnoreAllResponsesAdapter());
					}
				}
		}
	}
	
	/**
	 * Override this to perform the modification in the newly checked out resource 
	 * identified by the specified path, if modification shall be performed,
	 * or to perform the creation from scratch.
	 * @param workingResource version controlled resource with an open activity
	 * @param vcrExists indicates whether the version controlled resource already exists
	 */
	protected abstract void performModification ( Path workingResource, boolean vcrExists ) throws IOException;
}
