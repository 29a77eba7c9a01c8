/*
 * Sends an ADMINOPERATION request on the repository root, whose XML body names a resource type
 * inside a gc element, optionally flags a preview and carries a short comment.
 */
package com.sap.dtr.console.deltav;

import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.basis.xml.IXmlBuilder;
import com.sap.dtr.console.namespace.PropertyName;

import java.util.Locale;

public class AdminOperationRequest extends HttpXmlRequest{

	private String resourceType;
	private boolean preview;
	private String comment;
	
	
	public AdminOperationRequest(Session session,String resourceType,boolean preview,String comment){
		super(session,"ADMINOPERATION",Path.ROOT);
		this.resourceType=resourceType;
		this.preview=preview;
		this.comment = comment;
	}
	
	protected void writeXml(IXmlBuilder builder) {
		// The resource type is upper-cased with Locale.ENGLISH so the result does not depend on
		// the default locale; for example "file" gives "FILE".
		builder.open_XCM_admin()
			.open_XCM_gc()
				.openPropertyTag(PropertyName.XCM_resource_type)
					.text(resourceType.toUpperCase(Locale.ENGLISH))
				.closePropertyTag(PropertyName.XCM_resource_type)
			.close_XCM_gc();
		if (preview){
			builder.empty_XCM_preview();
		}
		// The comment is trimmed and sent only if text remains, and the trimmed value replaces the
		// field.
		if (comment != null){
			comment = comment.trim();
			if (comment.length() > 0)
				builder.open_XCM_shorttext()
							.text(comment)
					   .close_XCM_shorttext();
		}
		
		builder.close_XCM_admin();
	}	
}
