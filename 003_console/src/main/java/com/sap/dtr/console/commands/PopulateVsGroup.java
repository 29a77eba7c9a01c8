/*
 * Fills a version set group with other resources by sending one PopulateVsGroupRequest. The group
 * comes from the positional argument, while activities, propagation lists and member groups from
 * the three options all go into one shared list of paths in the order the setters run. runCommand
 * turns that list into an array for the request and prints a confirmation when the server answers
 * 200 OK.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.VsGroupArgumentSpec;
import com.sap.dtr.console.commands.options.ActivityOptionSpec;
import com.sap.dtr.console.commands.options.PropListOptionSpec;
import com.sap.dtr.console.commands.options.VsGroupOptionSpec;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.PopulateVsGroupRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

/**
* Command <code>PopulateVsGroup</code> fills a version set group with
* a specified list of activities, propagation lists and version set groups.
*/
public class PopulateVsGroup extends JDavCommand {

  /**
   * Localized texts used both for output and for the help spec.
   */
  private static Messages populateVsGroupMessages = new Messages("com.sap.dtr.console.commands.populatevsgroupmessages");

  private Path group;
  /**
   * Shared by the three element setters; each appends, nothing clears it, so the request gets
   * activities, propagation lists and member groups mixed in setter call order with no marker of
   * their kind.
   */
  private List elements = new LinkedList();

  /**
   * Stored as a Path; if this setter never runs, group stays null when the request is built.
   */
  public void setVsgroup(String group) {
    this.group = new Path(group);
  }

  /**
   * Loops over the array and appends one Path per value, keeping the given order.
   */
  public void setActivity(String[] activities) {
    for (int i = 0; i < activities.length; i++) {
      elements.add(new Path(activities[i]));
    }
  }

  /**
   * Appended to the same list as activities, so the request cannot tell the two kinds apart.
   */
  public void setPropagationlist(String[] propagationlists) {
    for (int i = 0; i < propagationlists.length; i++) {
      elements.add(new Path(propagationlists[i]));
    }
  }

  /**
   * Same behaviour as the other element setters, for nested version set groups.
   */
  public void setMemberVsGroup(String[] memberVsGroups) {
    for (int i = 0; i < memberVsGroups.length; i++) {
      elements.add(new Path(memberVsGroups[i]));
    }
  }

  /**
   * With no element options given, the request gets a zero-length Path array.
   */
  protected void runCommand() throws IOException, ResponseParsingException {
      PopulateVsGroupRequest popReq = new PopulateVsGroupRequest(getSession(),
                                            group,
                                            (Path[])elements.toArray(new Path[elements.size()]));
      popReq.execute(new FailOnAllResponsesAdapter() {
          // Only the 200 OK reply is handled here; the message names the group path through its
          // string form.
          public void process_200_Ok(OkResponse response) {
              writer.println(MessageFormat.format(populateVsGroupMessages.getString("PopulateVsGroup.PopulatedVersionsetGroup"), new Object[]{group}));
          }
      });
  }

  /**
   * Long name "populatevsgroup", short alias "pg"; the group argument is registered as required
   * and the three element options as optional.
   */
  public static ICommandLineSpec getCommandLineSpec() {
      SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("populatevsgroup", "pg", PopulateVsGroup.class);
      commandSpec.setShortDescription(populateVsGroupMessages.getString("PopulateVsGroup.CommandShortDescription"));

      commandSpec.addArgument(new VsGroupArgumentSpec(true));
      commandSpec.addOption(new ActivityOptionSpec(false, populateVsGroupMessages.getString("PopulateVsGroup.Activity_OptionDescription")));
      commandSpec.addOption(new PropListOptionSpec(false, populateVsGroupMessages.getString("PopulateVsGroup.PropagationList_OptionDescription")));
      // Declared with option name "memberVsGroup", which matches setMemberVsGroup.
      commandSpec.addOption(new VsGroupOptionSpec("memberVsGroup", "m", false, populateVsGroupMessages.getString("PopulateVsGroup.MemberVsGroup_OptionDescription")));

      return commandSpec;
  }

}
