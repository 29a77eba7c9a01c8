/*
 * Builds the XML body of an activity query on the repository root. The select part lists the
 * requested properties. The where part adds one filter for each condition that was given, drawn
 * from the parameters (workspaces, creator, open or closed state) and from the constructor's
 * dates, ISN bounds, flags and folder path. Unset values are skipped: null dates and folder path,
 * false flags and ISNs of -1.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.basis.xml.XmlBuilder;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityReportRequest extends BaseReportRequest {
	

    private ActivityReportParameters params;
    private Date fromDate;
    private Date toDate;
    /**
     * -1 marks an ISN bound that is not set.
     */
    private int fromIsn = -1;
    private int toIsn = -1;
    private String folderPath = null;
    /**
     * Formats dates such as "Thu, 1 Jan 1970 00:00:00 GMT"; the GMT zone is set just before use so
     * that the literal suffix matches the formatted time.
     */
    DateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    private int isn = -1;
    private boolean createdInWorkspaceOnly = false;
    private boolean propagationListsOnly = false;
    private boolean includePropagationLists = false;
    private boolean nonEmptyOnly = false;
	
	/**
	 * This constructor leaves every range field, flag and the folder path at its default, so only
	 * parameter-based filters and the property selection are written.
	 */
	public ActivityReportRequest(
		Session session,
		ActivityReportParameters parameters,
		PropertyNamesList selectedProperties
	) {
		super(session, Path.ROOT, selectedProperties);
		params = parameters;
	}
	
	public ActivityReportRequest(
	    Session session,
	    ActivityReportParameters parameters,
	    PropertyNamesList selectedProperties,
	    Date fromDate,
	    Date toDate,
	    int isn,
	    int fromIsn,
	    int toIsn,
	    boolean createdInWorkspaceOnly,
	    boolean propagationListOnly,
	    boolean includePropagationList,
	    boolean nonEmptyOnly,
	    String folderPath
	) {
	    super(session, Path.ROOT, selectedProperties);
	    
        params = parameters;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.isn = isn;
        this.fromIsn = fromIsn;
        this.toIsn = toIsn;
        this.createdInWorkspaceOnly = createdInWorkspaceOnly;
        this.propagationListsOnly = propagationListOnly;
        this.includePropagationLists = includePropagationList;
        this.nonEmptyOnly = nonEmptyOnly;
        this.folderPath = folderPath;
	}

	protected HttpBody getBody() {
		IXmlBuilder b = XmlBuilder.create();
		b.startXml()
			.open_XCM_activity_query()
				.open_XCM_select()
					.emptyExpandedPropertyTags(this.selectedProperties)
				.close_XCM_select()
				.open_XCM_where();
				
		// Workspace entries must be Path objects, and each one is sent as an href.
		if (!params.getWorkspaces().isEmpty()) {
			b.open_XCM_workspace_set();
			for (Iterator i = params.getWorkspaces().iterator(); i.hasNext(); ) {
				b.href(this.getSession().createHref((Path)i.next()));
			}			

			b.close_XCM_workspace_set();
		}
		
		if (createdInWorkspaceOnly)
		    b.empty_XCM_created_in_workspace_only();
		
		if (includePropagationLists)
		    b.empty_XCM_include_propagation_lists();
		
		if (propagationListsOnly)
		    b.empty_XCM_propagation_lists_only();
		
		if (params.getCreator() != null) {
			b.open_XCM_user()
				.text(params.getCreator())
			.close_XCM_user();
		}
	
		// Only "open" and "closed" add a filter, and the comparison is case-sensitive.
		if ("open".equals(params.getVersionSetState())) {
			b.empty_XCM_opened_activities_only();
		} else if ("closed".equals(params.getVersionSetState())) {
			b.empty_XCM_closed_activities_only();
		}
		
		// A one-sided date range is completed: a missing start becomes the epoch and a missing end
		// becomes the current time. These defaults are stored in the fields, so a second getBody
		// reuses the same end time.
		if (fromDate != null || toDate != null) {
		    
		    if (fromDate == null)
		        fromDate = new Date(0);
		    
		    if (toDate == null)
		        toDate = new Date();
		    
		    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		    b.open_XCM_integration_date();
		    
		    if (fromDate != null)
		        b.open_XCM_from().text(sdf.format(fromDate)).close_XCM_from();
		    
		    if (toDate != null)
		        b.open_XCM_to().text(sdf.format(toDate)).close_XCM_to();
		    
		    b.close_XCM_integration_date();
		}
		
		// Either ISN bound may be sent alone; the range element holds only the bounds that are
		// set.
		if (fromIsn != -1 || toIsn != -1) {
		    b.open_XCM_isn_range();
		    
		    if (fromIsn != -1)
		        b.open_XCM_from().text(Integer.toString(fromIsn)).close_XCM_from();
		    
		    if (toIsn != -1)
		        b.open_XCM_to().text(Integer.toString(toIsn)).close_XCM_to();

			b.close_XCM_isn_range();
		}
		
		// A single ISN is sent when it is 0 or more.
		if (isn > -1) {
		    b.open_XCM_isn().text(Integer.toString(isn)).close_XCM_isn();
		}
		
		if (nonEmptyOnly)
		    b.empty_XCM_non_empty_activities_only();
		
		// The folder path is sent as plain text, not as an href.
		if (folderPath != null) {
		    b.open_XCM_folder_path().text(folderPath).close_XCM_folder_path();
		}
		
		b.close_XCM_where()
			.close_XCM_activity_query();
		
		return b.createRequestBody();
	}

}
