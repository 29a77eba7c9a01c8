package com.sap.dtr.console;

import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.UnexpectedResourceTypeException;
import com.sap.dtr.console.commands.values.BaselineValue;
import com.sap.dtr.console.deltav.CheckinRequest;
import com.sap.dtr.console.deltav.CheckoutRequest;
import com.sap.dtr.console.deltav.ConflictResponse;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.DeleteRequest;
import com.sap.dtr.console.deltav.GetRequest;
import com.sap.dtr.console.deltav.IntegrateRequest;
import com.sap.dtr.console.deltav.MkActivityRequest;
import com.sap.dtr.console.deltav.MkBaselineRequest;
import com.sap.dtr.console.deltav.MkColRequest;
import com.sap.dtr.console.deltav.MkPropagationListRequest;
import com.sap.dtr.console.deltav.MkWorkspaceRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.NoContentResponse;
import com.sap.dtr.console.deltav.NotFoundResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.PropfindRequest;
import com.sap.dtr.console.deltav.ProppatchRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.io.StreamUtil;
import com.sap.dtr.console.namespace.Precondition;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Client-side view of one server resource: a cache of fetched properties plus methods that send
 * DeltaV requests for it. Each request accepts only the status codes its adapter overrides.
 */
public class Resource implements IResource {
    
    private final Path    path;
    private final Session session;
    
    /**
     * This must be initialised before propertiesByName, which takes it as its comparator. Field
     * initialisers run in order, so swapping them would hand the TreeMap a null comparator.
     */
    private StaticListComparator additionSequence = new StaticListComparator();
    
    private Map propertiesByName   = new TreeMap(additionSequence);
    private Map propertiesByStatus = new HashMap();
    
    
    private IResource fetchedResource;
    private IResource[] fetchedResources;
    Resource[] confs;
    private ByteArrayInputStream content;
    private boolean resourceExists;
    
    public Resource(Path path, Session session) {
        this.session = session;
        // The given path is taken relative to the session directory.
        this.path = session.getDirectory().append(path);
    }

    /**
     * @param session
     * @param resourcePath
     * @param propertyNames
     * @return           - returns the resource with the requested set of properties from the server
     *                   - returns null if the resource does not exist
     * @throws ResponseParsingException
     * @throws IOException
     */
    public static IResource fetchResource(  final Session session, 
    										final Path resourcePath, 
    									    final PropertyNamesList propertyNames
    									  ) throws ResponseParsingException, IOException {
        
        /*
         * NOTE: DAV:resourcetype is needed for created resources to have isCollection() return true/false
         * properly.
         */
        propertyNames.add(PropertyName.XCM_resource_type)
        			 .add(PropertyName.DAV_resourcetype);        
        
        // Depth "0" asks only for the resource itself, so a 207 reply carries it as the first
        // resource. The caller's list has been extended in place with the two type properties.
        final PropfindRequest pf = new PropfindRequest( session,
                								        resourcePath,
                								        "0",
                								        propertyNames);        
        
        // A final list lets the anonymous adapter hand back its result. A 404 leaves the list
        // empty and the method returns null.
        final List result = new LinkedList(); 
        pf.execute(new FailOnAllResponsesAdapter() {

            public void process_404_NotFound(NotFoundResponse response) {
                // nop
            }

            public void process_207_MultiStatus(MultiStatusResponse response) {
                result.add(response.getResources()[0]);
                }
        });
        
        if(!result.isEmpty())
            return (IResource)result.get(0);

        return null;
               
    }
    
    
    public final Path getPath() {
        return path;
    }
    
    public final void cacheProperty(Property property) {
        // The name needs its sequence number before the put below, because the TreeMap orders its
        // keys through additionSequence.
        additionSequence.add(property.getName());
        
        propertiesByName.put(property.getName(), property);
        
        
        Map submap = (Map)propertiesByStatus.get(property.getDeltaVStatus());
        if(submap == null) {
            submap = new HashMap();
            propertiesByStatus.put(property.getDeltaVStatus(), submap);
        }
        
        submap.put(property.getName(), property);
        
    }
    
    public final void refresh() throws IOException {
        PropertyNamesList pnl = new PropertyNamesList();
        // This re-requests exactly the names cached so far.
        for(Iterator propNameIt = propertiesByName.keySet().iterator(); propNameIt.hasNext();) {
            pnl.add((PropertyName)propNameIt.next());
        }
        
        Resource res = (Resource)Resource.fetchResource(session, path, pnl);
        // The whole cache is replaced by the fetched one. It holds the names cached before the
        // call plus the two type properties fetchResource adds, each with its new value and
        // status.
        propertiesByName   = res.propertiesByName; 
        propertiesByStatus = res.propertiesByStatus;
        
    }
    
    public final PropertyName[] getAvailablePropertyNames() {
        
        Set nameSet = propertiesByName.keySet();
        
        return (PropertyName[])nameSet.toArray(new PropertyName[nameSet.size()]);
        
    }
    
    public final PropertyName[] getPropertyNamesForStatusCode(String statusCode) {
        
        final Map submap = (Map)propertiesByStatus.get(statusCode);
        
        // An unknown status yields an empty array, never null.
        if(submap == null) {
            return new PropertyName[0];
        }
                
        final Set nameSet = submap.keySet();
        
        return (PropertyName[])nameSet.toArray(new PropertyName[nameSet.size()]);
        
    }
    
    public final boolean isPropertyAvailable(PropertyName propertyName) {
        return propertiesByName.containsKey(propertyName);
    }
    
    
    public final boolean isPropertyValueAvailable(PropertyName propertyName) {
        // A property can be cached with a non-200 status, so only a 200 status counts as having a
        // value.
        return isPropertyAvailable(propertyName) 
               && getProperty(propertyName).getDeltaVStatus().is_200_OK();
    }
    
    // NOTE: For this method to work properly PropertyName.XCM_resource_type must be fetched previously
    // from the server.
    public final boolean isWorkspace() {
        return getProperty(PropertyName.XCM_resource_type).getValueAsString().equals("WORKSPACE");
    }
    
    // NOTE: For this method to work properly PropertyName.XCM_resource_type must be fetched previously
    // from the server.
    public final boolean isActivity() {
        return getProperty(PropertyName.XCM_resource_type).getValueAsString().equals("ACTIVITY");
    }

    public final boolean isPropagationList() {
        // Like isWorkspace, this needs XCM_resource_type to be cached, otherwise getProperty
        // throws IllegalArgumentException.
        return getProperty(PropertyName.XCM_resource_type).getValueAsString().equals("PROPAGATION_LIST");
    }

    public boolean isCollection() {
        // Either property marks a collection. The DAV check only runs when the XCM type is not
        // COLLECTION, and a property that was not fetched makes getProperty throw
        // IllegalArgumentException.
        return getProperty(PropertyName.XCM_resource_type).getValueAsString().equals("COLLECTION") ||
               getProperty(PropertyName.DAV_resourcetype).getValueAsString().indexOf("collection")!=-1;
    }

    public boolean isVCR() {
        return getProperty(PropertyName.XCM_resource_type).getValueAsString().equals("VCR");
    }

    public boolean isMaterialized() {
        final Property materializedProperty = isPropertyAvailable(PropertyName.XCM_materialized)
                ? getProperty(PropertyName.XCM_materialized) : null;
        // if property is not available we assume materialized
        // may only false if it is explicitly set to false
        return materializedProperty == null || materializedProperty.getValueAsBoolean();
    }
    
    /**
     * @throws IllegalArgumentException
     *             if property is not available (for example because it was not requested when the
     *             properties were fetched, or it was only set with the
     *             {@link #setProperty(PropertyName, Object)} family of methods, which do not cache it)
     */
    public final Property getProperty(PropertyName propertyName) {
        if (!isPropertyAvailable(propertyName) ) {
            String msg = MessageFormat.format(
                    Messages.getString("Resource.PropertyNotAvailable_Exception"), new Object[]{propertyName, path});
            throw new IllegalArgumentException(msg);
        }
        
        return (Property)propertiesByName.get(propertyName);
    }
    
    /**
     * This method will throw an IllegalArgumentException if the resource type property is not available.
     * For more details see getProperty()
     */
    public Property getXcmType() {
        return getProperty(PropertyName.XCM_resource_type);
    }
    
    
    
    public final void setProperty(PropertyName name, Object value) throws IOException {
        modifyProperties(new PropertyModifications().set(name, value));
    }
    
    
    public final void setProperties(PropertyName name1, Object value1, PropertyName name2, Object value2) throws IOException {
        modifyProperties(new PropertyModifications().set(name1, value1).set(name2, value2));
    }
    
    
    public final void deleteProperty(PropertyName name) throws IOException {
    	modifyProperties(new PropertyModifications().delete(name));
    }

    
    public final void deleteProperties(PropertyName name1, PropertyName name2) throws IOException {
        modifyProperties(new PropertyModifications().delete(name1).delete(name2));
    }
    
    
    /**
     * Both 200 and 207 count as success. The cached properties are not updated, so getProperty
     * returns the old values until refresh.
     */
    public final void modifyProperties(PropertyModifications settings) throws IOException {
        ProppatchRequest request = new ProppatchRequest(session, path, settings.getSettingsMap(), null);
        request.execute(new FailOnAllResponsesAdapter() {
            public void process_207_MultiStatus(MultiStatusResponse response) {
            }
            public void process_200_Ok(OkResponse response) {
            }
        });
    }
    
    
    public final Session getSession() {
        return session;
    }
    
    
    public String toString() {
        return path.toString();
    }

    
    /**
     * Only a 201 response is accepted; the request fails for all other status codes.
     */
    public IResource createWorkspace(String workspaceName) throws IOException {
        Path p = getPath().append(workspaceName);
        MkWorkspaceRequest request = new MkWorkspaceRequest(getSession(), p);
        request.execute(new FailOnAllResponsesAdapter() {
            public void process_201_Created(CreatedResponse response) {
            }
        });
        
        return new Resource(p, getSession());
    }



    /**
     * Only a 201 response is accepted; the request fails for all other status codes.
     * 
     * @param name The collection name.
     * @return The created collection.
     * @throws IOException
     */
    public IResource createCollection(String name) throws IOException {
        Path p = getPath().append(name);
        MkColRequest request = new MkColRequest(getSession(), p);
        request.execute(new FailOnAllResponsesAdapter() {
            public void process_201_Created(CreatedResponse response) {
            }
        });

        return new Resource(p, getSession());
    }


    /**
     * Only a 200 response is accepted; the request fails for all other status codes.
     */
    public IResource createActivity(String activityName) throws IOException {
        Path p = getPath().append(activityName);
        MkActivityRequest mkActivityRequest = new MkActivityRequest(getSession(), p);
        mkActivityRequest.execute(new FailOnAllResponsesAdapter() {
            public void process_200_Ok(OkResponse response) {
            }
        });

        return new Resource(p, getSession());
    }
    
    /**
	 * Only 201 and 207 responses are accepted; the request fails for all other status codes.
	 * A null minIsn or maxIsn is sent as -1.
	 * 
	 * @throws ResponseParsingException 
	 */
	public IResource createPropList(String propagationList, 
			                        IResource workspace, 
            			            boolean populate, 
			                        String[] inclusionList,
			                        String[] exclusionList,
			                        String minIsn, 
			                        String maxIsn) throws IOException, ResponseParsingException {
    
		final Path propListPath = path.append(propagationList);
		
		// Integer.parseInt throws NumberFormatException for a non-numeric minIsn or maxIsn before
		// any request is sent. A null workspace is passed on as a null path.
		final MkPropagationListRequest request = new MkPropagationListRequest(getSession(), 
																			  propListPath,
																			  workspace == null? null: workspace.getPath(),
																			  populate,
																			  inclusionList, 
																			  exclusionList, 
																			  minIsn == null ? -1: Integer.parseInt(minIsn), 
																			  maxIsn == null ? -1: Integer.parseInt(maxIsn));
		request.execute(new FailOnAllResponsesAdapter() {
			public void process_201_Created(CreatedResponse response) {
			}
			public void process_207_MultiStatus(MultiStatusResponse response) {
			}
		});
		
		return new Resource(propListPath, getSession());
	}
    
    /**
     * Creates a baseline with a given name with no comment or baseline id
     */
    public IResource createBaseline(String baselineName) throws IOException, PreconditionFailedException {
    	return createBaseline(baselineName, (String)null);
    }
    
    /**
     * Creates a baseline with a given name and comment with no baseline id.
     */
    public IResource createBaseline(String baselineName, String comment) throws IOException, PreconditionFailedException {
    	return createBaseline(baselineName, null, comment, null);
    }
    
    /**
     * Creates a baseline with a given name and isn with no comment or baseline id.
     */
    public IResource createBaseline(String baselineName, int isn) throws IOException, PreconditionFailedException {
    	return createBaseline(baselineName, new Integer(isn), null, null);
    }
    
    /**
     * Creates a baseline with a given name, isn, and comment with no baseline id.
     */
    public IResource createBaseline(String baselineName, int isn, String comment) throws IOException, PreconditionFailedException {
    	return createBaseline(baselineName, new Integer(isn), comment, null);
    }
    
    /**
     * Creates a baseline with a given name, isn, comment, and baseline id.
     */
    public IResource createBaseline(String baselineName, int isn, String comment, String baselineID) throws IOException, PreconditionFailedException {
    	return createBaseline(baselineName, new Integer(isn), comment, baselineID);
    }
    
    /**
     * Creates a MKBASELINE request.
     * @param isn - if null, isn is not specified
     * @param comment - passed on to the request as is
     * @param baselineID - passed on to the request as is
     * @throws PreconditionFailedException if the server answers with 409 (CONFLICT)
     */
    private IResource createBaseline(String baselineName, Integer isn, String comment, String baselineID) throws IOException, PreconditionFailedException {

    	// The baseline path comes from the name alone, not from this resource's path. This
    	// resource's path goes into the request separately.
    	final Path baselinePath = new Path(new BaselineValue(baselineName).getFullPath());
    	
        final MkBaselineRequest mkBaselineRequest;
        // Without an isn the shorter constructor is used, so no isn is sent.
        if (isn != null) {
            mkBaselineRequest = new MkBaselineRequest(session, baselinePath, getPath(), isn.toString());
        } else {
            mkBaselineRequest = new MkBaselineRequest(session, baselinePath, getPath());
        }
        
        mkBaselineRequest.setComment(comment);
        mkBaselineRequest.setBaselineID(baselineID);
        
        // A 409 reply only records the precondition, and the exception is raised after execute
        // returns. If the 409 carries no precondition, no exception is thrown and the baseline
        // resource is returned.
        class BaselineResponseProcessor extends FailOnAllResponsesAdapter {
        	private Precondition precondition = null;
            public void process_201_Created(CreatedResponse response) {
            }
            public void process_409_Conflict(ConflictResponse response) {
                precondition = response.getPrecondition();
                
            }
            public Precondition getPrecondition() {
            	return precondition;
            }
		}
        
		BaselineResponseProcessor baselineResponseProcessor = new BaselineResponseProcessor();
        mkBaselineRequest.execute(baselineResponseProcessor);
        
        if (baselineResponseProcessor.getPrecondition() != null) {
        	throw new PreconditionFailedException(baselineResponseProcessor.getPrecondition());
        }

        return new Resource(baselinePath, getSession());
    }


    /** 
     * Accepts a 207 response; for 404 null is returned, for other status codes the request fails.
     */
    public IResource getMember(String name, PropertyNamesList propertyNames) throws IOException {
        
        /*
         * NOTE: DAV:resourcetype is needed for created resources to have isCollection() return true/false
         * properly.
         */
        propertyNames.add( PropertyName.XCM_resource_type)
        			 .add(PropertyName.DAV_resourcetype);

        final Path memberPath = getPath().append(name);
                
        final PropfindRequest pf = new PropfindRequest( getSession(),
                										memberPath,
                										"0",
                										propertyNames);

        // This reset is needed because a 404 leaves the field untouched. Without it, a member
        // found by an earlier call would be returned.
        fetchedResource = null;
        // The result goes through a field because the anonymous adapter cannot assign a local
        // variable.
        pf.execute(new FailOnAllResponsesAdapter() {
            public void process_404_NotFound(NotFoundResponse response) {
                // nop
            }
            public void process_207_MultiStatus(MultiStatusResponse response) {
                fetchedResource = response.getResources()[0];
            }
        });

        return fetchedResource;
    }
    
    /** 
     * Only a 207 response is accepted; the request fails for all other status codes.
     * The resource itself is left out of the returned members.
     */
    public IResource[] listMembers(PropertyNamesList propertyNames) throws IOException {
        
        /*
         * NOTE: DAV:resourcetype is needed for created resources to have isCollection() return true/false
         * properly.
         */
        propertyNames.add( PropertyName.XCM_resource_type )
        			 .add(PropertyName.DAV_resourcetype);                    
                
        // Depth "1" returns this collection and its direct members in one reply.
        final PropfindRequest pf = new PropfindRequest( getSession(), 
                										getPath(), 
                										"1", 
                										propertyNames);

        pf.execute(new FailOnAllResponsesAdapter() {
            public void process_207_MultiStatus(MultiStatusResponse response) {
                fetchedResources = response.getResources();
            }
        });
        
        // There is one slot fewer because the reply also lists this resource, which the loop drops
        // by comparing paths. For example, 4 returned resources give 3 members.
        final IResource[] members = new IResource[fetchedResources.length - 1];
        
        int j = 0;
        for(int i = 0; i < fetchedResources.length; i++) {
            if(!fetchedResources[i].getPath().equals(getPath())) {
                members[j] = fetchedResources[i];
                j++;
            }            
        }       
        
        return members;
    }

    /** 
     * Same as getMember, but throws an UnexpectedResourceTypeException if the member exists
     * and is not a collection.
     */
    public IResource getMemberAsCollection(String name, PropertyNamesList propertyNames) throws IOException {    
        
        final IResource member = getMember(name, propertyNames);
        
        // A 404 gives null, which is returned without a type check.
        if(member != null && !member.isCollection()) {
            throw new UnexpectedResourceTypeException(member, "COLLECTION");
        }
        
        return member;
    }    
    
    /** 
     * Same as getMember, but throws an UnexpectedResourceTypeException if the member exists
     * and is not a workspace.
     */
    public IResource getMemberAsWorkspace(String name, PropertyNamesList propertyNames) throws IOException {    
        
        final IResource member = getMember(name, propertyNames);
        
        if(member != null && !member.isWorkspace()) {
            throw new UnexpectedResourceTypeException(this, "WORKSPACE");
        }
        
        return member;
    }   
    
    /** 
     * Only a 200 response is accepted; the request fails for all other status codes.
     * Returns the working resource named by the location header.
     */
    public IResource checkout(IResource act) throws IOException {
            	
        final CheckoutRequest checkout = new CheckoutRequest(session, path, act.getPath(), false);
       
        class MyResponseAdapter extends FailOnAllResponsesAdapter {  
        
            Resource workingResource = null;
            
            public void process_200_Ok(OkResponse response) {
                // The working resource is named by the Location header of the reply, not by this
                // resource's path.
                final Href wrHref = new Href(response.getHeaders().get("location").value());
                workingResource = new Resource(wrHref.getPath(), session);
            }
        }
        
        final MyResponseAdapter ra = new MyResponseAdapter();
        
        checkout.execute(ra);
        
        return ra.workingResource;
    }
    
    /** 
     * Only a 201 response is accepted; the request fails for all other status codes.
     */
    public void checkin() throws IOException {
        final CheckinRequest checkin = new CheckinRequest(getSession(), path, false, false);
        checkin.execute(new FailOnAllResponsesAdapter() {
            public void process_201_Created(CreatedResponse response) {
            }
        });
    }
    
    /**
     * Only 204 and 207 responses are accepted; the request fails for all other status codes.
     * For 207 the returned resources are kept as the result.
     * @param target - the integration target
     * @throws ResponseParsingException 
     */
    public Resource[] integrate(IResource target, 
    						    String policy, 
    						    Date integrationDate) throws ResponseParsingException, IOException {
        
        IntegrateRequest integrate = new IntegrateRequest(getSession(), 
        												  path, 
        												  target.getPath(), 
        												  policy, 
        												  integrationDate);
               
        // This is cleared so that a 204 reply, which carries no resources, returns null rather
        // than the result of an earlier call.
        confs = null;
        integrate.execute(new FailOnAllResponsesAdapter() {
            public void process_204_NoContent(NoContentResponse response) {
            }                         
                                    
            public void process_207_MultiStatus(MultiStatusResponse response) {
                confs = response.getResources();
            }          
        });

        return confs;
    }  
    
    /** 
     * Only a 200 response is accepted; the request fails for all other status codes.
     */
    public void delete() throws IOException {
        DeleteRequest delete = new DeleteRequest(getSession(), path);
        
        delete.execute(new FailOnAllResponsesAdapter() {
            public void process_200_Ok(OkResponse response) {              
            }
        }); 
    }
    
    /** 
     * Only a 200 response is accepted; the request fails for all other status codes.
     * Returns a stream with the content read into memory.
     */
    public InputStream getContent() throws IOException {
                
        GetRequest get = new GetRequest(getSession(), path);
        
        get.execute(new FailOnAllResponsesAdapter() {
            public void process_200_Ok(OkResponse response) {
                // process_200_Ok declares no checked exceptions, so a failed copy is rethrown
                // unchecked.
                try {
                    // The whole body is copied into memory before execute returns.
                    final ByteArrayOutputStream out = new ByteArrayOutputStream();
                    StreamUtil.copy(response.getBody(), out);
                    out.flush();
                    content = new ByteArrayInputStream(out.toByteArray());
                    out.close();
                    
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }

            }
        });

        return content;
    }

    /**
     * A 207 response means the resource exists, a 404 response means it does not;
     * the request fails for all other status codes.
     */
    public boolean exists() {
        // Only DAV:displayname is requested. The reply status decides the answer, not the property
        // value.
        PropfindRequest propfindRequest = new PropfindRequest(session, path, "0", new PropertyNamesList().add(PropertyName.DAV_displayname));
        
        try {
            propfindRequest.execute(new FailOnAllResponsesAdapter(){
                public void process_207_MultiStatus(MultiStatusResponse response) {
                    resourceExists = true;
                }
                
                public void process_404_NotFound(NotFoundResponse response) {
                    resourceExists = false;
                }
            });
            
            return resourceExists;
        } catch (IOException e) {
            // exists() declares no checked exceptions, so request failures surface as
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Orders property names newest first by when they were first added. With A added as 0 and B as
     * 1, compare(A, B) is -(0 compareTo 1) = 1, so B sorts before A. A name with no sequence
     * number makes compare return -1.
     */
    class StaticListComparator implements Comparator {
        
        Map sequence = new HashMap();

        /**
         * A repeated name keeps its first sequence number, so caching a property again does not
         * change its position.
         */
        public void add(Object arg) {
            if(!sequence.containsKey(arg)) {
                sequence.put(arg, new Integer(sequence.size()));
            }
        }
        
        private Integer getSeqNo(Object arg) {
            return (Integer)sequence.get(arg);
        }
        
        public int compare(Object arg0, Object arg1) {
            Integer i1 = getSeqNo(arg0);
            Integer i2 = getSeqNo(arg1);
            if(i1 == null || i2 == null) {
                return -1;
            }
            return -i1.compareTo(i2);
        }
    }   
}
