package com.sap.dtr.console;

/**
 * Encapsulates options that affect formatting of responses.
 * 
 * @see com.sap.dtr.console.commands.Format
 */
public class FormattingOptions {

	/**
	 * All three fields are mutable. DTRConsoleApplication starts from (false, false, "pretty").
	 */
	private boolean showStatus;
	private boolean showHeaders;
	private String responseFormat;


	public FormattingOptions(boolean showStatus, boolean showHeaders, String responseFormat) {
		this.showStatus = showStatus;
		this.showHeaders = showHeaders;
		this.responseFormat = responseFormat;
	}

	/**
	 * Copying constructor.
	 */
	public FormattingOptions(FormattingOptions o) {
		// o must not be null. The copy shares only the immutable format String, so later setter
		// calls on either object do not affect the other.
		this.showStatus = o.showStatus;
		this.showHeaders = o.showHeaders;
		this.responseFormat = o.responseFormat;
	}

	/**
	 * Specifies whether response status codes should be shown.
	 */
	public void setShowStatus(boolean showResponseStatus) {
		this.showStatus = showResponseStatus;
	}

	/**
	 * Returns <code>true</code> if status codes should be dumped.
	 */
	public boolean showStatus() {
		return showStatus;
	}

	/**
	 * Specifies whether request and response headers should be shown.
	 * 
	 * @param showHeaders <code>true</code> if header names and values should be
	 *			  dumped to the screen; <code>false</code> if it should not 
	 */
	public void setShowHeaders(boolean showHeaders) {
		this.showHeaders = showHeaders;
	}

	/**
	 * @return <code>true</code> if header names and values should be dumped to
	 *		   the screen
	 */
	public boolean showHeaders() {
		return showHeaders;
	}

	/**
	 * Specifies how the command output should be formatted.
	 * @param format the name of the response format
	 */
	public void setResponseFormat(String format) {
		// the value is not validated
		responseFormat = format;
	}

	/**
	 * Returns how the command output should be formatted.
	 */
	public String getResponseFormat() {
		return responseFormat;
	}

	@Override
	public String toString() {
		// The defaults give "showStatus=false, showHeaders=false, responseFormat=pretty"; a null
		// format prints as "null".
		return "showStatus=" + showStatus + ", showHeaders=" + showHeaders + ", responseFormat=" + responseFormat;
	}
}
