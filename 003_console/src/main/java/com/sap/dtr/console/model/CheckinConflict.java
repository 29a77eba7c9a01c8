/*
 * Holds the two versions, the version-controlled resource and the collision type of one check-in
 * conflict. It turns them into a collision path by fetching server properties through a session.
 */
package com.sap.dtr.console.model;

import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

public class CheckinConflict {

	/**
	 * url caches the path built by toString(Session) and starts out null.
	 */
	private Href conflictingVersion;
	private Href workspaceVersion;
	private Href vcr;
	private ECollisionType collisionType;
	private String url;

	public CheckinConflict(Href conflictingVersion, Href workspaceVersion, Href vcr, ECollisionType collisionType) {
		this.conflictingVersion = conflictingVersion;
		this.workspaceVersion = workspaceVersion;
		this.vcr = vcr;
		this.collisionType = collisionType;
	}

	public ECollisionType getCollisionType() {
		return collisionType;
	}

	public Href getConflictingVersion() {
		return conflictingVersion;
	}

	public Href getVcr() {
		return vcr;
	}

	public Href getWorkspaceVersion() {
		return workspaceVersion;
	}
	
	/**
	 * Fetches the resource ids of both versions, the workspace of the vcr and that workspace's
	 * oid, giving /collision/<oid>_0_<workspace version id>_<conflicting version id>_open_<type>.
	 * The type keeps the case of ECollisionType.toString, for example PredSucc. Only a successful
	 * result is cached in url. If any fetch or property lookup throws, a fixed path with constant
	 * ids is returned without caching, so the next call tries again.
	 */
	public String toString(Session session) {
		if (url == null) {
			try {
				PropertyNamesList pnl = new PropertyNamesList();
				pnl.add(PropertyName.XCM_resourceid);
				IResource wspVersion = Resource.fetchResource(session, getWorkspaceVersion().getPath(), pnl);
				IResource confVersion = Resource.fetchResource(session, getConflictingVersion().getPath(), pnl);
				pnl = new PropertyNamesList();
				pnl.add(PropertyName.DAV_workspace);
				IResource vcr = Resource.fetchResource(session, getVcr().getPath(), pnl);
				pnl = new PropertyNamesList();
				pnl.add(PropertyName.XCM_oid);
				IResource wsp = Resource.fetchResource(session, vcr.getProperty(PropertyName.DAV_workspace).getValueAsPath(), pnl);
				url = "/collision/"
					+wsp.getProperty(PropertyName.XCM_oid).getValueAsString()+"_"
					+"0_"
					+wspVersion.getProperty(PropertyName.XCM_resourceid).getValueAsString()+"_"
					+confVersion.getProperty(PropertyName.XCM_resourceid).getValueAsString()+"_"
					+"open_"
					+getCollisionType().toString();
			} catch (Exception e) {
				return "/collision/"
					+"00000000000000000000000000000000"+"_"
					+"0_"
					+"00000000000000000000000000000000"+"_"
					+"00000000000000000000000000000000"+"_"
					+"open_"
					+getCollisionType().toString();
			}
		}
		return url;
	}
	
}
