/*
 * Sends an OPTIONS request and interprets the reply. The constructors choose a bitmask of
 * features; when it is non-zero, prepareRequestEntity writes an options body asking for the
 * matching collection sets and, for FUNCTIONALITIES, a functionality set. After execution, the DAV
 * and DASL headers are cached on first read and searched for feature tokens. Collection and
 * functionality sets come from an OptionEntity, which createResponseEntity builds for XML replies
 * with status 200.
 */
package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.Header;
import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseEntity;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.Element;
import com.sap.dtr.client.lib.protocol.entities.OptionEntity;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.XMLRequest;
import com.sap.dtr.client.lib.protocol.util.Encoder;

import java.util.Iterator;
import java.util.List;

public class OptionsRequest extends XMLRequest {
	/**
	 * Bit flags combined with |; WORKSPACE | ACTIVITY is 0x0005. prepareRequestEntity tests each
	 * bit, while getCollectionSet accepts only one flag at a time.
	 */
	public static final int WORKSPACE					= 0x0001;
	public static final int VERSION_HISTORY				= 0x0002;
	public static final int ACTIVITY					= 0x0004;
	public static final int FUNCTIONALITIES				= 0x0008;
	public static final int PRINCIPAL					= 0x0010;
	public static final int PROPAGATION_LIST			= 0x0020;
	
	/**
	 * Caches of the response headers, filled lazily by the getters below.
	 */
	private String DAVHeader;
	private Header DASLHeader;
	
	private int checkFeatures = 0;
	private boolean noOptions;
	private List functionalities;
	
    public OptionsRequest(String uri) {
        super("OPTIONS", uri);
    } 
    
    public OptionsRequest(String uri, int checkFeatures) {
    	super("OPTIONS", uri);
    	this.checkFeatures = checkFeatures;
	}
    
    /**
     * Sets checkFeatures to FUNCTIONALITIES alone, so this constructor requests no collection
     * sets.
     */
    public OptionsRequest(String uri, List functionalities, boolean noOptions) {
    	super("OPTIONS", uri);
    	this.checkFeatures = FUNCTIONALITIES;
    	this.functionalities = functionalities;
    	this.noOptions = noOptions;
	}

    /**
     * A missing header stays null and is looked up again on the next call; only a found value is
     * cached.
     */
    public String getDAVHeader() {
    	if (DAVHeader == null) {
    		DAVHeader = getResponse().getHeaderValue("DAV");
    	}
    	return DAVHeader;
    }
    
    public String getDASLHeader() {
    	if (DASLHeader == null) {
    		DASLHeader = getResponse().getHeader("DASL");
    	}
    	return DASLHeader != null ? DASLHeader.getValue() : null;
    }
    
    /**
     * Matching is a plain substring test on either header; DAV "1, 2, version-control" satisfies
     * both supports("version-control") and supports("2").
     */
    public boolean supports(String featureToken) {
    	String dav = getDAVHeader();
    	String dasl = getDASLHeader();
    	return (dav != null && dav.indexOf(featureToken) != -1) || (dasl != null && dasl.indexOf(featureToken) != -1);
    }
    
    public boolean supportsDAV() {
    	return getDAVHeader() != null;
    }
    
    public boolean supportsDASL() {
    	return getDASLHeader() != null;
    }
    
    /**
     * Relies on supportsDAV having filled DAVHeader first; the level is matched as a substring, so
     * with header "1, 2" level 2 gives true.
     */
    public boolean supportsDAV(int level) {
    	return supportsDAV() && DAVHeader.indexOf(String.valueOf(level)) != -1;
    }
    
    public boolean supportsVersionControl() {
    	return supports("version-control");
    }
    
    public boolean supportsCheckoutInPlace() {
    	return supports("checkout-in-place");
    }
    
    
    public boolean supportsVersionHistories() {
    	return supports("version-history");
    }
    
    public boolean supportsWorkspaces() {
    	return supports("workspace");
    }
    
    public boolean supportsUpdate() {
    	return supports("update");
    }
    
    public boolean supportsLabels() {
    	return supports("label");
    }
    
    public boolean supportsWorkingResources() {
    	return supports("working-resource");
    }
    
    public boolean supportsMerge() {
    	return supports("merge");
    }
    
    public boolean supportsBaselines() {
    	return supports("baseline");
    }
    
    public boolean supportsActivities() {
    	return supports("activity");
    }
    
    public boolean supportsVersionedCollections() {
    	return supports("version-controlled-collection");
    }
    
    public boolean supportsSearch() {
    	return supports("search");
    }
    
    /**
     * Called for its side effect of filling the cached DASLHeader field, whose parts are then
     * returned as the grammar list.
     */
    public String[] getSupportedQueryGrammars() {
    	getDASLHeader();
    	return DASLHeader != null ? (String[])DASLHeader.getParts().toArray(new String[0]) : null;
    }
    
    /**
     * Returns null without checking feature when the response entity is not an OptionEntity.
     * Otherwise an unlisted or combined value such as 0x0005 throws IllegalArgumentException, and
     * FUNCTIONALITIES yields null.
     */
    public Element getCollectionSet(int feature) {
    	Element collectionSet = null;
    	
        if ("OptionEntity".equals(getResponse().getEntityType())) {
        	String setName = null;
        	switch (feature) {
        		case WORKSPACE:
        			setName = "workspace-collection-set";
        			break;
        		case VERSION_HISTORY:
        			setName = "version-history-collection-set";
        			break;
        		case ACTIVITY:
        			setName = "activity-collection-set";
        			break;
        		case FUNCTIONALITIES:
        			// functionality has no default collection set
        			setName = null;
        			break;
        		case PRINCIPAL:
        			setName = "principal-collection-set";
        			break;
        		case PROPAGATION_LIST:
        			setName = "propagation-list-collection";
        			break;
        		default:
        			throw new IllegalArgumentException(new StringBuffer().append("Unknown feature: ").append(feature).toString());
        	}
        	
        	if (setName != null) {
        		collectionSet = ((OptionEntity)getResponse().getEntity()).getCollectionsSet(setName);
        	}
        	
        }

    	return collectionSet;
    }
    
    public List getFunctionalitySet() {
    	List feeds = null;
    	
        if ("OptionEntity".equals(getResponse().getEntityType())) {
        	feeds = ((OptionEntity)getResponse().getEntity()).getFunctionalitySet();
        }

    	return feeds;
    }
    
    public List getFunctionality(String functionality) {
    	List feeds = null;
    	
        if ("OptionEntity".equals(getResponse().getEntityType())) {
        	feeds = ((OptionEntity)getResponse().getEntity()).getFunctionality(functionality);
        }

    	return feeds;
    }	
	
    /**
     * With checkFeatures 0, no body is built and a null entity is stored. Elements are written in
     * a fixed order that does not follow the bit values, with the functionality set last.
     */
    public IRequestEntity prepareRequestEntity() {
    	StringEntity entity = null;
    	
    	if (this.checkFeatures != 0) {
	    	entity = new StringEntity("text/xml", "UTF-8");
	    	entity.append("<?xml version=\"1.0\" encoding=\"").append("utf-8").append("\"?>");
	    	entity.append("<options").append(" xmlns=\"DAV:\"").append(XCM.PREFIXED_XMLNS).append(">");
	    	
	    	if ((this.checkFeatures & WORKSPACE) != 0) {
	    		entity.append("<workspace-collection-set/>");
	    	}
	    	if ((this.checkFeatures & VERSION_HISTORY) != 0) {
	    		entity.append("<version-history-collection-set/>");
	    	}
	    	if ((this.checkFeatures & ACTIVITY) != 0) {
	    		entity.append("<activity-collection-set/>");
	    	}
	    	if ((this.checkFeatures & PROPAGATION_LIST) != 0) {
	    		entity.append("<XCM:propagation-list-collection/>");
	    	}
	    	if ((this.checkFeatures & PRINCIPAL) != 0) {
	    		entity.append("<principal-collection-set/>");
	    	}
	    	if ((this.checkFeatures & FUNCTIONALITIES) != 0) {
	    		entity.append("<").append("XCM:").append("functionality-set").append(XCM.PREFIXED_XMLNS);
	    		// no-options appears only when the functionalities constructor was given true; an
	    		// empty or null list gives a self-closed functionality-set element.
	    		if (this.noOptions) {
		    		entity.append(" no-options=\"true\"");
	    		}
	    		if (this.functionalities != null && functionalities.size() > 0) {
	    			entity.append(">");
	    			Iterator iter = this.functionalities.iterator();
	    			while (iter.hasNext()) {
	    				entity.append("<").append("XCM:").append("functionality name=\"");
	    				entity.append(Encoder.encodeXml((String)iter.next()));
	    				entity.append("\"/>");
	    			}
	    			entity.append("</").append("XCM:").append("functionality-set>");
	    		} else {
	    			entity.append("/>");
	    		}
	    	}
	    	entity.append("</options>");
    	}
    	
    	setRequestEntity(entity);
    	return entity;
    }
    
    /**
     * The parent's entity is used when it returns one; only otherwise is an XML reply with status
     * 200 parsed as an OptionEntity, which the collection and functionality getters need.
     */
    protected IResponseEntity createResponseEntity(String path, IResponse response) {
		IResponseEntity entity = super.createResponseEntity(path, response);
		if (entity == null && response.isContentXML() && response.getStatus() == 200) {
			entity = new OptionEntity(response);
		}
		return entity;
    }
}
