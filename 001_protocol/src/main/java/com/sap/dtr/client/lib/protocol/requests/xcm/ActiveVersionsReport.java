package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.HTTPException;
import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseEntity;
import com.sap.dtr.client.lib.protocol.IResponseStream;
import com.sap.dtr.client.lib.protocol.XCM;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.entities.ResponseEntityBase;
import com.sap.dtr.client.lib.protocol.entities.StringEntity;
import com.sap.dtr.client.lib.protocol.requests.IResourceListener;
import com.sap.dtr.client.lib.protocol.requests.MultiStatusRequest;
import com.sap.dtr.client.lib.protocol.util.Encoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Builds an XCM list-active-versions REPORT. With content requested, a 200 response is parsed here
 * through _parser and the resources are gathered in _resources. Otherwise the multi-status parsing
 * of the base class is used.
 */
public class ActiveVersionsReport extends MultiStatusRequest {
	/**
	 * -1 means no isn element is written; 0 and above are sent.
	 */
	private int integrationNumber = -1;
	private ArrayList activitySet;
	private boolean changedOnly;
	private boolean _withContent = false;
	private DelegatingListener _listener = new DelegatingListener();
	private List _properties = new ArrayList();
	private IResContentParser _parser = new ResContentParser("utf-8");
	private List _resources = new ArrayList();

	/**
	 * Forwards notifications to the inner listener and collects the resources
	 * it accepts (all resources if there is no inner listener).
	 */
	private class DelegatingListener implements IResourceListener {

		private IResourceListener _inner;

		void setInnerListener(IResourceListener listener) {
			_inner = listener;
		}

		@Override
		public boolean notifyResource(ResourceElement resource, IResponseStream content) throws HTTPException,
				IOException {
			// Without an inner listener, every resource is kept.
			boolean add = _inner != null ? _inner.notifyResource(resource, content) : true;
			if (add) {
				_resources.add(resource);
			}
			// The inner listener's answer only decides whether the resource is collected; the
			// parser gets false in every case.
			return false;
		}

		@Override
		public void notifyResponse(IResponse response) {
			if (_inner != null)
				_inner.notifyResponse(response);
		}
	}

	/**
	 * Constructor.
	 *
	 * @param workspacePath workspace path
	 */
	public ActiveVersionsReport(String workspacePath) {
		super("REPORT", workspacePath);
		_properties.add(new Property("XCM:resourceid", XCM.NAMESPACE));
		_properties.add(new Property("XCM:oid", XCM.NAMESPACE));
		_properties.add(new Property("D:resourcetype", "DAV:"));
		_properties.add(new Property("XCM:path", XCM.NAMESPACE));
		_properties.add(new Property("XCM:deleted", XCM.NAMESPACE));
		_properties.add(new Property("D:status", "DAV:"));
	}

	/**
	 * Constructor.
	 *
	 * @param workspacePath workspace path
	 * @param integrationNumber integration sequence number sent with the report
	 */
	public ActiveVersionsReport(String workspacePath, int integrationNumber) {
		this(workspacePath);
		this.integrationNumber = integrationNumber;
	}

	// ------------------------------------------------------------------------
	// Friendly setup methods
	// ------------------------------------------------------------------------

	/**
	 * Adds an activity's versions to the set.
	 */
	public void selectActivity(String activityID) {
		if (activitySet == null) {
			activitySet = new ArrayList();
		}
		activitySet.add(activityID);
	}

	/**
	 * Adds each activity versions to the set.
	 */
	public void selectActivity(String[] activities) {
		if (activitySet == null) {
			activitySet = new ArrayList();
		}
		// A null array throws NullPointerException. Duplicate IDs are kept and sent twice.
		for (int i = 0; i < activities.length; i++) {
			activitySet.add(activities[i]);
		}
	}

	public void setSequenceNumber(int isn) {
		this.integrationNumber = isn;
	}

	public void applyToChangedVersionsOnly() {
		changedOnly = true;
	}

	/**
	 * The caller's listener is never registered directly. The wrapper is registered instead, so
	 * _resources is filled while the caller is notified.
	 */
	public void setResourceListener(IResourceListener listener) {
		if (listener == null) {
			super.setMultiStatusResourceListener(null);
		} else {
			// super is called explicitly because the override below routes back here, and calling
			// it unqualified would recurse.
			super.setMultiStatusResourceListener(_listener);
			_listener.setInnerListener(listener);
		}
	}

	/**
	 * Makes base-class registration go through the wrapper as well.
	 */
	@Override
	public void setMultiStatusResourceListener(IResourceListener listener) {
		setResourceListener(listener);
	}

	/** Requests full content data. */
	public void withContent() {
		setWithContent(true);
	}

	protected void setWithContent(boolean withContent) {
		this._withContent = withContent;
	}

	protected boolean isWithContent() {
		return _withContent;
	}

	// ------------------------------------------------------------------------
	// Response entity is an MultiStatus entity
	// ------------------------------------------------------------------------

	/**
	 * @return number of resource elements in the report; if the response has
	 * no multi-status entity, the number of collected resources
	 */
	public int countResources() {
		// Without a multi-status entity, this falls back to _resources, which each parse clears
		// and refills.
		MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
		return entity != null ? entity.countResources() : _resources.size();
	}

	/**
	 * Returns the resource element at the given index of the resource report.
	 *
	 * @param i index
	 * @return the resource element for the specified index, taken from the
	 * collected resources if the response has no multi-status entity
	 */
	public ResourceElement getResource(int i) {
		MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
		return entity != null ? entity.getResource(i) : (ResourceElement) _resources.get(i);
	}

	/**
	 * Returns an iterator over resources contained in the resource report.
	 * @return iterator or resources containing as element a
	 * {@link com.sap.dtr.client.lib.protocol.entities.ResourceElement}
	 *    instance; over the collected resources if the response has no
	 *    multi-status entity.
	 */
	public Iterator getResources() {
		MultiStatusEntity entity = MultiStatusEntity.valueOf(getResponse().getEntity());
		return entity != null ? entity.getResources() : _resources.iterator();
	}

	@Override
	public IResponseEntity parse(String charset, IResponse response) throws HTTPException {
		// Cleared first so that a repeated parse does not mix in resources from an earlier
		// response.
		_resources.clear();
		if (!_withContent) {
			return super.parse(charset, response);
		}
		IResponseEntity entity = null;
		// On any status other than 200, null is returned, the listener is not notified and
		// _resources stays empty.
		if (response.getStatus() == 200) {
			entity = new ResponseEntityBase(response);
			// The response is announced before any resource is streamed.
			_listener.notifyResponse(response);
			IResponseStream in = response.getContent();
			try {
				if (in != null) {
					parse(in);
				}
			} catch (IOException e) {
				// Stream errors reach callers only as HTTPException.
				throw new HTTPException(e);
			}
		}
		return entity;
	}

	protected void parse(IResponseStream in) throws HTTPException, IOException {
		_parser.parse(in, _listener, _properties);
	}

	// ------------------------------------------------------------------------
	// Request handler implementation
	// ------------------------------------------------------------------------

	/**
	 * Creates the XML request entity.
	 *
	 * @return request entity to be sent
	 */
	public IRequestEntity prepareRequestEntity() {
		StringEntity body = null;
		body = new StringEntity("text/xml", "UTF-8");
		body.append("<?xml version=\"1.0\" encoding=\"").append("utf-8").append("\"?>");
		body.append("<").append("XCM:").append("list-active-versions");
		body.append(" xmlns=\"DAV:\"").append(XCM.PREFIXED_XMLNS).append(">");

		if (integrationNumber >= 0) {
			body.append("<").append("XCM:").append("isn>").append(integrationNumber);
			body.append("</").append("XCM:").append("isn>");
		}
		if (activitySet != null) {
			body.append("<").append("XCM:").append("activity-set>");
			for (int i = 0; i < activitySet.size(); i++) {
				String act = (String) activitySet.get(i);
				// activities are addressed by id below /nonvresbyid
				body.append("<href>/nonvresbyid");
				// An empty activity ID throws StringIndexOutOfBoundsException. Both "abc" and
				// "/abc" become /nonvresbyid/abc.
				if (act.charAt(0) != '/') {
					body.append("/");
				}
				// The leading-slash check runs on the raw ID, before XML encoding.
				body.append(Encoder.encodeXml(act));
				body.append("</href>");
			}
			body.append("</").append("XCM:").append("activity-set>");
		}
		if (changedOnly) {
			body.append("<").append("XCM:").append("changed-versions-only/>");
		}
		// This element and the parse path in parse() both follow _withContent, so the request and
		// the response handling stay in step.
		if (_withContent) {
			body.append("<").append("XCM:").append("with-content/>");
		}
		body.append("</").append("XCM:").append("list-active-versions>");
		// Stored on the request as well as returned.
		setRequestEntity(body);
		return body;
	}
}
