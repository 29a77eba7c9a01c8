package com.sap.dtr.console;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Provides access to a WebDAV resource. Implemented by {@link Resource}.
 * 
 */
public interface IResource {

	/** Returns the resource path. */
	Path getPath();

	/**
	 * Returns an array of property names available for this resource.	
	* @return the available property names or <code>null</code> if the propfind
	*		  hasn't been performed yet or there are no available properties
	 */
	PropertyName[] getAvailablePropertyNames();

	/** 
	 * Returns an array of property names for a given response status code.
	 * 
	 * @param	statusCode 200 or 404 to look for
	 * @return	array of property names reported with the specified status
	 *			code: an empty array for most negative statuses.
	 *			<code>Null</code> if data for the status wasn't even requested. 
	 */
	PropertyName[] getPropertyNamesForStatusCode(String statusCode);

	/** Returns <code>true</code> if the specified property is available for this resource. */
	boolean isPropertyAvailable(PropertyName propertyName);

	/** Returns <code>true</code> if the property value for this resource is available. */
	boolean isPropertyValueAvailable(PropertyName propertyName);

	/** Returns <code>true</code> if this resource is a workspace. */
	boolean isWorkspace();

	/** Returns <code>true</code> if this resource is an activity. */
	boolean isActivity();

	/** Returns <code>true</code> if this resource is a propagation information list. */
	boolean isPropagationList();

	/** Returns <code>true</code> if this resource is a collection. */ 
	boolean isCollection();

	/** Returns <code>true</code> if this resource is a version controlled resource. */
   	boolean isVCR();

   	/** Returns <code>true</code> if this version controlled resource is materialized. */ 
	boolean isMaterialized();

	/**
	 * A descriptor-style getter to a live property of this resource.
	 * 
	 * @param propertyName the name of the required property
	 * @return the requested property
	 */
    Property getProperty(PropertyName propertyName);

	/**
	 * @return property that determines this resource's type (e.g. workspace)
	 */
	Property getXcmType();

	/**
	 * Sets a non-resource property value.
	 * 
	 * @param propertyName the name of the property to set
	 * @param value the new value for the property
	 */
	void setProperty(PropertyName propertyName, Object value) throws IOException;

	/**
	 * Convenience method for calling {@link #setProperty} twice.
	 */
	void setProperties(PropertyName propertyName1, Object value1, PropertyName propertyName2, Object value2) throws IOException;

	/**
	 * Deletes the specified property value.
	 * 
	 * @param propertyName the name of the property to delete
	 */
	void deleteProperty(PropertyName propertyName) throws IOException;

	/**
	 * Convenience method for calling {@link #deleteProperty} twice.
	 */
	void deleteProperties(PropertyName propertyName1, PropertyName propertyName2) throws IOException;

	/**
	 * Modifies multiple properties within one operation
	 */
	void modifyProperties(PropertyModifications modifications) throws IOException;

	/**
	 * Creates a new collection inside this resource.
	 * 
	 * @param name the member name of the new collection
	 * @return resource representing the created collection
	 */
	IResource createCollection(String name) throws IOException;

	/**
	 * Creates a new workspace with a specified name.
	 * 
	 * @param name the name of the new workspace (if <code>null</code>, will 
	 *			  create a workspace with an automatically generated name) 
	 * @return resource representing the created workspace
	 */
	IResource createWorkspace(String name) throws IOException;

	/**
	 * Creates a new activity inside or outside this collection (depends on whether
	 * this resource is a collection or not).
	 * 
	 * @param name the name of the new activity member (if <code>null</code>, will
	 *			  create an activity with an automatically generated name)
	 * @return resource representing the created activity
	 */
	IResource createActivity(String name) throws IOException;

	/**
	 * Creates a baseline for this version-controlled resource.
	 *
	 * @param name the name of the new baseline. If name set to <code>null</code> then 
	 *             create an automatic name for the new baseline 
	 * @return     resource representing the created baseline.
	 */
	IResource createBaseline(String name) throws IOException, PreconditionFailedException;

	/**
	 * Convenience version which passes the name as 'DAV:displayname'.
	 * 
	 * @param name the name of the new baseline. If name is set to <code>null</code> then 
	 *             create an automatic name for the new baseline
	 * @return     resource representing the created baseline.
	 */
	IResource createBaseline(String name, String displayName) throws IOException, PreconditionFailedException;

	/**
	 * Creates a baseline for the version-controlled resource starting at the revision
	 * specified in the isn argument.
	 *
	 * @param name the name of the new baseline. If name is set to <code>null</code> then 
	 *             create an automatic name for the new baseline
	 * @param isn   the isn for the version-controlled resource version which will be activated
	 * @return     resource representing the created baseline.
	 */
	IResource createBaseline(String name, int isn) throws IOException, PreconditionFailedException;

	/** Combination of the above variants with an isn and a display name. */
	IResource createBaseline(String name, int isn, String displayName) throws IOException, PreconditionFailedException;

	/**
	 * Creates a baseline for this version-controlled resource and associates it
	 * with the specified activity.
	 * 
	 * @param name the name of the new baseline. If name set to <code>null</code> then 
	 *             create an automatic name for the new baseline
	 * @param isn   the isn for the version-controlled resource version which will be activated
	 * @param displayName  displayname for the new baseline
	 * @param activityName   the name of an existing activity which will be associated with the baseline
	 * @return     resource representing the created baseline.
	 */
	IResource createBaseline(String name, int isn, String displayName, String activityName) throws IOException, PreconditionFailedException;

	/**
	* Creates a new propagation information list with the specified name in the
	* parent workspace.
	* 
	* @param name the name of the new propagation information list 
	* @param parentWorkspace the workspace in which this propagation information
	*			list is to be created
	* @param recursive should the propagation information be applied recursively
	*			below parentWorkspace
	* @param parametersOfInterest the parameters of interest
	* @param parametersValues list of the correlating values of the parameters of
	*			interest	  
	* @param category the category of the propagation information list
	* @return the newly created propagation information list
	*/
	IResource createPropList(String name, IResource parentWorkspace, boolean recursive, String[] parametersOfInterest, String[] parametersValues, String category, String automaticDavUri)
	 throws IOException, ResponseParsingException;

	/**
	 * Returns a single resource that this object contains.
	 * 
	 * @param	name the member's name
	 * @param	propertyNames the namespaces of properties to be fetched
	 * @return	IResource object for the requested member; <code>null</code> if
	 *			none found
	 * @throws IOException	thrown if any DAV operation invoked during the query
	 *						is finished with an error
	 */
	IResource getMember(String name, PropertyNamesList propertyNames) throws IOException;

	/**
	 * @param	propertyNames namespaces/property names to return
	 * @return	list of members of the current collection
	 * @throws	IOException thrown if a problem occurs during fetching the
	 *			members of the current collection
	 */
	IResource[] listMembers(PropertyNamesList propertyNames)  throws IOException;

	/**
	 * Similar to {@link #getMember(String,PropertyNamesList) },  the method 
	 * returns the collection which is a member of the current collection.
	 * 
	 * @param name the name of the required collection
	 * @param propertyNames namespaces/property names to return
	 * @return the requested collection 
	 */
	IResource getMemberAsCollection(String name, PropertyNamesList propertyNames) throws IOException;

	/**
	 * Returns the workspace which is a member underneath the current collection.
	 * 
	 * @param name workspace member's name
	 * @param propertyNames namespaces/property names to return
	 * @return the requested workspace
	 */
	IResource getMemberAsWorkspace(String name, PropertyNamesList propertyNames) throws IOException;

	/**
	 * Performs a checkout of this version controlled resource.
	 * 
	 * @param activity	the activity associated with the checkout
	 */
	IResource checkout(IResource activity) throws IOException;

	/**
	 * Performs a checkin of this version-controlled resource.
	 */
	void checkin() throws IOException;

	/**
	 * Integrates the specified activity for this resource.
	 * 
	 * @throws IOException if the underlying response was a failure response
	 * @throws ResponseParsingException if a problem occurred while parsing the
	 *		   response body
	 */
	Resource[] integrate(IResource activity, String comment, Date recursionLimit) throws ResponseParsingException, IOException;

	/**
	 * Deletes the underlying resource from the server.
	 */
	void delete() throws IOException;

	/**
	 * Fetches the resource's content and returns it as input stream.
	 */
	InputStream getContent() throws IOException;

	/**
	 * Refreshes the resource, updating all the data from the server.
	 */
	void refresh() throws IOException;

	/**
	* Checks underlying resource for existence and returns <code>true</code> if it 
	* exists on the server.
	* 
	* @return <code>true</code> if the resource exists
	*/
	boolean exists();
}
