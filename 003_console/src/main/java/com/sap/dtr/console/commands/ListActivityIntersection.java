/*
 * Defines the console command that asks the server which activities must be propagated together
 * with given activity sets, and prints the result. The setters store option and argument values in
 * fields, and runCommand later passes them on. runCommand first checks that a target workspace is
 * present when the integration flag is set. It then sends one activity intersection request built
 * from the session, the requested properties, the flag, both workspaces, the activity set paths,
 * the level limit and the group-member filters. A 207 multistatus reply is printed as a
 * mode-specific heading followed by a property table of the returned resources.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.options.GroupOptionSpec;
import com.sap.dtr.console.deltav.ActivityIntersectionRequest;
import com.sap.dtr.console.deltav.ActivityIntersectionRequestParameters;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

/**
 * DTR client console command to get information about activities that have to be propagated
 * together.
 */
public class ListActivityIntersection extends JDavCommand {

  /**
   * Static so that both the instance code and the static getCommandLineSpec, which runs without an
   * instance, read texts from the same bundle.
   */
  private static Messages listActivityIntersectionMessages = new Messages(
      "com.sap.dtr.console.commands.listactivityintersectionmessages");
  
  private boolean integration = false;
  /**
   * Both workspaces default to the empty string rather than null, so validateParams can detect a
   * missing target with "".equals.
   */
  private String sourceWorkspace = "";
  private String targetWorkspace = "";
  /**
   * Stays null until setActivitySets is called, and is passed to the request unchanged.
   */
  private Path[] activitySets;
  /**
   * Stays 0 when setMaxLevel is never called.
   */
  private int maxLevel;

  private PropertyNamesList props = new PropertyNamesList();

  /**
   * Collects the group-member and no-group-member filters from the two setters below and is handed
   * whole to the request.
   */
  private ActivityIntersectionRequestParameters reqParams = new ActivityIntersectionRequestParameters();

  public void setGroupMembers(Object s) {
	  // The value is cast to Map without a check, so any other type throws ClassCastException
	  // here.
	  reqParams.addGroupMembers((Map)s);
  }
  
  public void setNoGroupMembers(Object s) {
	  reqParams.addNoGroupMembers((Map)s);
  }
  
  /**
   * @param integration The integration flag to set.
   */
  public void setIntegration(boolean integration) {
    this.integration = integration;
  }
  
  /**
   * @param sourceWorkspace The source workspace to set.
   */
  public void setSourceWorkspace(String sourceWorkspace) {
    this.sourceWorkspace = sourceWorkspace;
  }

  /**
   * @param targetWorkspace The target workspace to set.
   */
  public void setTargetWorkspace(String targetWorkspace) {
    this.targetWorkspace = targetWorkspace;
  }

  /**
   * @param sourceVersionSetsStringList The paths of the activity sets.
   */
  public void setActivitySets(String[] sourceVersionSetsStringList) {
    // One Path per input string, so an empty array yields an empty set list; a null array throws
    // NullPointerException.
    activitySets = new Path[sourceVersionSetsStringList.length];
    for (int i=0; i<sourceVersionSetsStringList.length; i++)
      activitySets[i] = new Path(sourceVersionSetsStringList[i]);
  }

  /**
   * @param maxLevelString The maximum level to set.
   */
  public void setMaxLevel(String maxLevelString) {
    // Non-numeric text such as "abc" throws NumberFormatException, while "3" gives 3.
    this.maxLevel = Integer.parseInt(maxLevelString);
  }

  /**
   * Setter for property properties.
   *
   * @param s qualified property names.
   */
  public void setProperty(String[] s) {

    // Walks the names from last to first, so for {"a","b"} the name b is resolved and added before
    // a.
    for (int i = s.length - 1; i >= 0; i--) {
      props.add(PropertyName.getByQName(s[i]));
    }
  }

  /**
   * @see com.sap.dtr.console.commands.JDavCommand#runCommand()
   */
  protected void runCommand() throws IOException, ResponseParsingException {

	  // When validation fails the error text has already been printed and no request is sent.
	  if (validateParams())
	  {
		  // finally send the request
		  ActivityIntersectionRequest request = new ActivityIntersectionRequest(getSession(),
			      props, integration, sourceWorkspace, targetWorkspace, activitySets, maxLevel, reqParams);
		  // Only the 207 multistatus handler is overridden; any other response is left to the
		  // adapter's own handling.
		  request.execute(new FailOnAllResponsesAdapter() {
			  public void process_207_MultiStatus(MultiStatusResponse response) {
		          // Output formatting
		  		  if (integration) writer.println(listActivityIntersectionMessages.
		  				  getString( "ListActivityIntersection.MandatoryActivitiesForIntegration"));
		  		  else writer.println(listActivityIntersectionMessages.
		  				  getString( "ListActivityIntersection.MandatoryActivitiesForPropose"));
			 	  
		  		  // Builds the table from every resource in the multistatus reply, after the
		  		  // heading.
		  		  writer.print(new ResourcePropertiesTableModel(response.getAllResources()));
			  }
		  });
	  }
  }

  private boolean validateParams() {
	  // A target workspace is required only in integration mode; without the flag an empty target
	  // passes.
	  if (("".equals(targetWorkspace)) && integration) {
		  // The message placeholder is filled with the argument name "targetWorkspace".
		  writer.println(MessageFormat.format(listActivityIntersectionMessages.
		  				  getString( "ListActivityIntersection.MandatoryArguments_Error"), "targetWorkspace"));
		  return false;
	  }
	  return true;
  }
  /**
   * Returns the command line specification.
   *
   * @return command line specification.
   */
  public static ICommandLineSpec getCommandLineSpec() {

      // Registers the full name together with the short alias "lai" that the examples below use.
      SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("listActivityIntersection", "lai",
          ListActivityIntersection.class);
      commandSpec.setShortDescription(listActivityIntersectionMessages.
    		  getString( "ListActivityIntersection.CommandShortDescription"));
      
      // Options:

      commandSpec.addOption(new BooleanOptionSpec("integration", "int", false,
    		  listActivityIntersectionMessages.getString( "ListActivityIntersection.Integration_OptionDescription")));  
      
      commandSpec.addOption(new GroupOptionSpec("groupMembers", "gm", false,
    		  listActivityIntersectionMessages.getString( "ListActivityIntersection.GroupMember_OptionDescription")));  
      
      commandSpec.addOption(new GroupOptionSpec("noGroupMembers", "ngm", false,
    		  listActivityIntersectionMessages.getString( "ListActivityIntersection.NoGroupMember_OptionDescription")));  
      
      // Declared as a string option, matching setMaxLevel, which takes a String and parses it.
      commandSpec.addOption(new StringOptionSpec("maxLevel", "m", false,
    		  listActivityIntersectionMessages.getString( "ListActivityIntersection.MaxLevel_OptionDescription")));
      
      // Arguments:
      commandSpec.addArgument(new ArgumentSpec("sourceWorkspace", true,
          listActivityIntersectionMessages.getString("ListActivityIntersection.SourceWorkspace_ArgumentDescription")));
      
      // The examples pass the arguments in this order: source workspace, activity set, then target
      // workspace, which the propagation example leaves out.
      commandSpec.addArgument(new ArgumentSpec("activitySets", true,
    		  listActivityIntersectionMessages.getString("ListActivityIntersection.ActivitySet_ArgumentDescription")));
      
      commandSpec.addArgument(new ArgumentSpec("targetWorkspace", false,
          listActivityIntersectionMessages.getString("ListActivityIntersection.TargetWorkspace_ArgumentDescription")));
      
      // Examples
      commandSpec.addExample(new ExampleSpec(listActivityIntersectionMessages.
    		  getString("ListActivityIntersection.ReportForIntegration_ExampleTitle"), 
    		  "lai -int /ws/dir/wsp1 /act/myactivity  /ws/dir/wsp2",
          MessageFormat.format(listActivityIntersectionMessages.
        		  getString("ListActivityIntersection.ReportForIntegration_ExampleDescription"), "/ws/dir/wsp1", "/act/myactivity", "/ws/dir/wsp2")));

      // Only the activity path is formatted into this description, unlike the integration example,
      // which also uses both workspaces.
      commandSpec.addExample(new ExampleSpec(listActivityIntersectionMessages.
    		  getString("ListActivityIntersection.ReportForPropagation_ExampleTitle"), 
    		  "lai /ws/dir/wsp1 /act/myactivity",
          MessageFormat.format(listActivityIntersectionMessages.
        		  getString("ListActivityIntersection.ReportForPropagation_ExampleDescription"), "/act/myactivity")));
    		  
          // Shows the group-member option with the value state=open placed before the workspace
          // and activity arguments.
          commandSpec.addExample(new ExampleSpec(listActivityIntersectionMessages.
        		  getString("ListActivityIntersection.ReportWithGroupMember_ExampleTitle"), "lai -gm state=open /ws/dir/wsp1 /act/myactivity",
              listActivityIntersectionMessages.
            		  getString("ListActivityIntersection.ReportWithGroupMember_ExampleDescription")));

    return commandSpec;
  }
}
