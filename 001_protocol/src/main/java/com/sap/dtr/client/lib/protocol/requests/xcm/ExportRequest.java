package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.HTTPException;
import com.sap.dtr.client.lib.protocol.IResponse;
import com.sap.dtr.client.lib.protocol.IResponseEntity;
import com.sap.dtr.client.lib.protocol.requests.XMLRequest;

/**
 * HTTP <code>EXPORT</code> request.
 * 
 */
public class ExportRequest extends XMLRequest {

	/**
	 * These are HTTP header names; this EXPORT request sends no XML body of its own.
	 */
	private static final String EXPORT_MODE = "export-mode";
	private static final String RELOCATION_REPOSITORYID = "relocation-repositoryid";
	private static final String SEGEMENTED_EXPORT_SUPPORT = "export-in-segments-allowed";
	public static final String WORKING_PROPAGATABLE = "working-propagatable-id";

	/**
	 * Construct <code>ExportRequest</code>.
	 * 
	 * @param theHref
	 *            resource href.
	 */
	public ExportRequest(String theHref) {
		super("EXPORT", theHref);
		// required for response parsing
		this.setDefaultParser(this);
	}

	public IResponseEntity parse(String requestHRef, IResponse response)
			throws HTTPException {
		IResponseEntity entity = null;

		// A 200 response yields a null entity, so nothing is built from the success body here.
		if (response.getStatus() != 200) {
			// only non-OK responses are parsed by the superclass
			entity = super.parse(requestHRef, response);
		}
		return entity;
	}

	/**
	 * Set export mode.
	 * 
	 * @param mode
	 *            export mode sent in the <code>export-mode</code> header.
	 */
	public void setExportMode(int mode) {
		removeHeader(EXPORT_MODE); // remove to avoid duplicates
		setHeader(EXPORT_MODE, String.valueOf(mode));
	}

	/**
	 * Set the original repository ID when doing relocation.
	 * 
	 * @param repositoryID
	 *            repository ID sent in the <code>relocation-repositoryid</code> header.
	 */
	public void setRelocationRepositoryID(String repositoryID) {
		removeHeader(RELOCATION_REPOSITORYID); // remove to avoid duplicates
		setHeader(RELOCATION_REPOSITORYID, repositoryID);
	}

	/**
	 * If set to true will indicate that the client is
	 * capable of handling segmented export.
	 * 
	 * @param segmentedExportSupport
	 */
	public void setAllowSegmentedExport(boolean segmentedExportSupport) {
		removeHeader(SEGEMENTED_EXPORT_SUPPORT); // remove to avoid duplicates
		// The flag always travels as the literal text "true" or "false".
		setHeader(SEGEMENTED_EXPORT_SUPPORT, segmentedExportSupport ? "true"
				: "false");
	}
}
