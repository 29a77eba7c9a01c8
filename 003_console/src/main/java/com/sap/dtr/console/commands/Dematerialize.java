/*
 * Implements the console dematerialize command, also registered as demat. It sets the materialized
 * property of each named propagation list to F, sending one PROPPATCH per path in argument order.
 * Each request's adapter prints a confirmation on a 200 response, or a property table of the
 * returned resources on a 207 multi-status. getCommandLineSpec registers the required
 * propagation-list argument and two usage examples.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.PropListArrayArgumentSpec;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ProppatchRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;
import com.sap.dtr.console.namespace.PropertyName;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

// cmd:dematerialize
public class Dematerialize extends JDavCommand {
	
	private static Messages dematerializeMessages = new Messages("com.sap.dtr.console.commands.dematerializemessages");
	
	// ----------------------------------
	// Option and argument properties
	// ----------------------------------
	
	private String []propagationLists;
	
	
	public void setPropagationLists(String []propagationLists) {
		this.propagationLists = propagationLists;
	}
	
	protected void runCommand() throws Exception {
		// An exception on one path leaves the remaining paths unprocessed.
		for (int i=0; i<propagationLists.length; i++) {
			dematerializePropagationList(propagationLists[i]);
		}
	}
	
	/**
	 * The parameter is final because the anonymous adapter reads it when printing the
	 * confirmation.
	 */
	private void dematerializePropagationList(final String propagationList) throws ResponseParsingException, IOException {
		Map propertySettings = new HashMap();
		// F is the counterpart of the T value that Delete writes when it materializes closed
		// propagation lists.
		propertySettings.put(PropertyName.XCM_materialized, "F");
		ProppatchRequest proppatchRequest = new ProppatchRequest(getSession(), new Path(propagationList), propertySettings, null);
		proppatchRequest.execute(
			new FailOnAllResponsesAdapter() {
				// A multi-status reply lists per-resource property results, so they are printed as
				// a table instead of the confirmation line.
				public void process_207_MultiStatus(MultiStatusResponse response) {
					writer.print(new ResourcePropertiesTableModel(response.getResources()));
				}
				
				public void process_200_Ok(OkResponse response) {
					writer.println(MessageFormat.format(
							dematerializeMessages.getString("Dematerialize.DematerializedPropagationList"), 
							propagationList
					));
				}
			}
		);
	}
	
	public static ICommandLineSpec getCommandLineSpec() {
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec(
				"dematerialize", 
				"demat",
				Dematerialize.class
		);
		commandSpec.setShortDescription(dematerializeMessages.getString("Dematerialize.CommandShortDescription"));
		commandSpec.setDescription(dematerializeMessages.getString("Dematerialize.CommandDescription"));
		
		// The argument is required, so runCommand can rely on propagationLists being set.
		commandSpec.addArgument(new PropListArrayArgumentSpec(true)); 
		
		commandSpec.addExample(new ExampleSpec(
				dematerializeMessages.getString("Dematerialize.DematerializePropagationList_ExampleTitle"), 
				"dematerialize /prop/myPropagationList", 
				MessageFormat.format(
						dematerializeMessages.getString("Dematerialize.DematerializePropagationList_ExampleDescription"),
						"/prop/myPropagationList"
				)
		));
		// The title is formatted with 3, matching the -month 3 filter in the listActivities line
		// of the example, whose $act result feeds dematerialize.
		commandSpec.addExample(new ExampleSpec(
				MessageFormat.format(
						dematerializeMessages.getString("Dematerialize.DematerializeAllPropagationLists_ExampleTitle"),
						"3"
				),
				"la -s closed -month 3 -plo\n"+
				"dematerialize \"$act\"",
				
				MessageFormat.format(
						dematerializeMessages.getString("Dematerialize.DematerializeAllPropagationLists_ExampleDescription"),
						"3",
						"listActivities",
						"$act",
						"dematerialize"
				)
		));		
		return commandSpec;
	}
}
