package com.sap.dtr.client.lib.protocol.requests.xcm;

import com.sap.dtr.client.lib.protocol.IRequestEntity;
import com.sap.dtr.client.lib.protocol.entities.MultiStatusEntity;
import com.sap.dtr.client.lib.protocol.entities.ResourceElement;
import com.sap.dtr.client.lib.protocol.requests.XMLRequest;

/**
 * HTTP <code>IMPORT</code> request.
 * 
 */
public class ImportRequest extends XMLRequest {

	/**
	 * All settings of this request travel as HTTP headers; the body is the entity passed in.
	 */
	private final static String IMPORT_OPTIONS = "import-options";
	private final static String TARGET_LOCATION = "target-location";
	private final static String SEGMENTED_IMPORT = "segmented-import";
	private final static String SEGMENT_VERSIONSET_ID = "segment-versionset-id";
	private final static String SEGMENT_COUNT = "segment-count";
	private final static String SEGMENTS_LENGTH = "segments-length";
	private final static String SEGMENTED_IMPORT_START_KEY = "segmented-import-start";
	private final static String SEGMENTED_IMPORT_COMPLETE_KEY = "segmented-import-complete";

	/**
	 * Construct <code>ImportRequest</code>.
	 * 
	 * @param theHref
	 *            resource href.
	 * @param theEntity
	 *            import data
	 */
	public ImportRequest(String theHref, IRequestEntity theEntity) {
		super("IMPORT", theHref, theEntity);
	}

	/**
	 * Get href of the first resource in the import response.
	 * 
	 * @return href of the imported resource, or <code>null</code> if there is no response entity.
	 */
	public String getImportedURL() {
		MultiStatusEntity multiStatus;
		ResourceElement resource;
		String path;

		path = null;
		// Only the first resource's path is returned. The cast assumes the parsed response is a
		// multistatus.
		multiStatus = (MultiStatusEntity) getResponseEntity();
		if (multiStatus != null) {
			resource = multiStatus.getResource(0);
			path = resource.getPath();
		}
		return path;
	}

	/**
	 * Set import options.
	 * 
	 * @param opt
	 *            import options sent in the <code>import-options</code> header.
	 */
	public void setImportOptions(int opt) {
		removeHeader(ImportRequest.IMPORT_OPTIONS); // remove to avoid
													// duplicates
		setHeader(ImportRequest.IMPORT_OPTIONS, String.valueOf(opt));
	}

	/**
	 * Set target location for import relocation. The target location is the
	 * path to the location within the target repository.
	 * 
	 * @param location
	 *            - the target workspace path location.
	 * @see #setImportOptions(int)
	 */
	public void setWorkspaceTargetLocation(String location) {
		removeHeader(ImportRequest.TARGET_LOCATION); // remove to avoid
														// duplicates
		setHeader(ImportRequest.TARGET_LOCATION, location);
	}

	/**
	 * Define the import request as start of segmented import process.
	 * 
	 * @param versionsetId
	 * @param segmentCount
	 * @param segmentsLength
	 */
	public void startSegmentedImport(String versionsetId, String segmentCount,
			String segmentsLength) {
		// Clearing first lets a request switch between start and complete and still carry exactly
		// one set of segment headers.
		removeAllSegmentedImportHeaders();

		// Only this header's value separates start from complete; the other three headers are the
		// same for both steps.
		setHeader(ImportRequest.SEGMENTED_IMPORT,
				ImportRequest.SEGMENTED_IMPORT_START_KEY);
		setHeader(ImportRequest.SEGMENT_VERSIONSET_ID, versionsetId);
		setHeader(ImportRequest.SEGMENT_COUNT, segmentCount);
		setHeader(ImportRequest.SEGMENTS_LENGTH, segmentsLength);

	}

	/**
	 * Define the import request as the last step of segmented import.
	 * 
	 * @param versionsetId
	 * @param segmentCount
	 * @param segmentsLength
	 */
	public void completeSegmentedImport(String versionsetId,
			String segmentCount, String segmentsLength) {
		removeAllSegmentedImportHeaders();

		setHeader(ImportRequest.SEGMENTED_IMPORT,
				ImportRequest.SEGMENTED_IMPORT_COMPLETE_KEY);
		setHeader(ImportRequest.SEGMENT_VERSIONSET_ID, versionsetId);
		setHeader(ImportRequest.SEGMENT_COUNT, segmentCount);
		setHeader(ImportRequest.SEGMENTS_LENGTH, segmentsLength);

	}

	/**
	 * Remove all headers for segmented import that may be set for this request.
	 */
	private void removeAllSegmentedImportHeaders() {
		// Import options and target location are left alone, so they survive switching between
		// segment steps.
		removeHeader(ImportRequest.SEGMENTED_IMPORT);
		removeHeader(ImportRequest.SEGMENT_VERSIONSET_ID);
		removeHeader(ImportRequest.SEGMENT_COUNT);
		removeHeader(ImportRequest.SEGMENTS_LENGTH);
	}

}
