package com.sap.dtr.client.lib.protocol.requests.http;

import com.sap.dtr.client.lib.protocol.requests.RequestBase;

/**
 * Any Label header is sent only through setApplyToLabel; the label field also keeps the last value
 * passed, including null.
 */
public class HeadRequest extends RequestBase {
	private String label;

	/**
	 * Creates a new HEAD request for the specified resource.
	 */
	public HeadRequest(String path) {
		super("HEAD", path);
	}

	// ------------------------------------------------------------------------
	// Friendly setup methods
	// ------------------------------------------------------------------------

	/**
	 * Selects the version by label; a non-null label is sent as the
	 * <code>Label</code> header.
	 */
	public void setApplyToLabel(String label) {
		this.label = label;
		// A null label adds no header, but it does not clear one set by an earlier call.
		if (label != null) {
			setHeader("Label", label);
		}
	}

}
