/*
 * Implements the console's "sat" command, which switches the application's single activity trace
 * on or off through the SATStatus object the application holds. "on" enables it with the fixed
 * arguments "request" and "high" and prints nothing, "off" disables it and prints a confirmation.
 * Any other value prints an unknown-command message instead of throwing.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.ListOfValues;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesArgumentSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.SATStatus;

import java.text.MessageFormat;

public class SingleActivityTrace extends JDavCommand {

  private static Messages singleActivityTraceMessages = new Messages("com.sap.dtr.console.commands.singleactivitytracemessages");
	
  private String command;

  public void setCommand(String command) {
    this.command = command;
  }
  
  public void runCommand() {
    // The SATStatus object is obtained from the application, so switching it here changes trace
    // state for later commands in the same application.
    SATStatus sat = application.getSATStatus();
    
    // The comparison is case-sensitive, and a null command would throw NullPointerException here.
    if (command.equals("on"))
      sat.switchOn("request", "high");
    else if (command.equals("off")) {
      sat.switchOff();
      writer.println(singleActivityTraceMessages.getString("SingleActivityTrace.SwitchActivityTraceOff"));
    }
    else
      writer.println(MessageFormat.format(singleActivityTraceMessages.getString("SingleActivityTrace.UnknownCommand"), new Object[] { command }));    
  }
  
  /**
   * Declares the command "sat" with one required argument limited to the list of values "on" and
   * "off", plus one example for each.
   */
  public static ICommandLineSpec getCommandLineSpec() {
    SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("sat", SingleActivityTrace.class);
    commandSpec.setShortDescription(singleActivityTraceMessages.getString("SingleActivityTrace.CommandShortDescription"));
    commandSpec.addArgument(new ListOfValuesArgumentSpec("command", true, singleActivityTraceMessages.getString("SingleActivityTrace.OnOff"), new ListOfValues(
        "on", singleActivityTraceMessages.getString("SingleActivityTrace.On_Description"),
        "off", singleActivityTraceMessages.getString("SingleActivityTrace.Off_Description")
        )));
    
    commandSpec.addExample(new ExampleSpec(singleActivityTraceMessages.getString("SingleActivityTrace.SwitchSingleActivityTraceOn_ExampleTitle"), "sat on", singleActivityTraceMessages.getString("SingleActivityTrace.SwitchSingleActivityTraceOn_ExampleDescription")));
    commandSpec.addExample(new ExampleSpec(singleActivityTraceMessages.getString("SingleActivityTrace.SwitchSingleActivityTraceOff_ExampleTitle"), "sat off", singleActivityTraceMessages.getString("SingleActivityTrace.SwitchSingleActivityTraceOff_ExampleDescription")));
    
    return commandSpec;
  }
}
