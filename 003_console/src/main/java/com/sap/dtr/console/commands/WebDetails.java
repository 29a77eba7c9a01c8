/*
 * Opens the server's ResourceDetails report for a resource in the local browser and prints the URL
 * it used. runCommand builds an http URL from the connection's host and port plus the session href
 * for /system-tools/reports/ResourceDetails. It then adds query parameters and hands the whole
 * address to a Windows "start" command through ExecCommand. The technical and id flags, set
 * through their setters, control the parameters: technical adds technical=true, and id makes the
 * resource argument an id instead of a path.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.specialcmds.ExecCommand;
import com.sap.dtr.console.basis.Codecs;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.Connection;

import java.text.MessageFormat;

public class WebDetails extends JDavCommand {

  private static Messages webDetailsMessages = new Messages("com.sap.dtr.console.commands.webdetailsmessages");

  /**
   * When true, technical=true is placed ahead of the resource parameter, joined to it by "&".
   */
  private boolean technical = false;
  /**
   * When true, the resource argument is sent unchanged as resourceID; otherwise it is resolved
   * against the session directory and sent as path.
   */
  private boolean id = false;

  private String resource;

  public void setTechnical(boolean technical) {
    this.technical = technical;
  }
  
  public void setId(boolean id) {
    this.id = id;
  }  

  public void setResource(String resource) {
    this.resource = resource;
  }

  @Override
  protected void runCommand() throws Exception {
    
    Connection con = getSession().getConnection();
    // The scheme is always http; only host and port come from the connection.
    StringBuffer url = new StringBuffer();
    url.append("http://");
    url.append(con.getHost());
    url.append(":");
    url.append(con.getPort());
    url.append(getSession().createHref(new Path("/system-tools/reports/ResourceDetails")).toString());

    StringBuffer params = new StringBuffer();
    // The trailing "&" is always followed by a parameter, because both branches below append one.
    if (technical) {
      params.append("technical=true");
      params.append("&");
    }
    if (id) {
      params.append("resourceID");
      params.append("=");
      // The id is URL-encoded in UTF8 as given, without reference to the current directory.
      params.append(Codecs.URLEncode(resource, "UTF8"));
    } else {
      params.append("path");
      params.append("=");
      // The argument is appended to the session's current directory before encoding, so a relative
      // name gives the full repository path.
      params.append(Codecs.URLEncode(getSession().getDirectory().append(resource).toString(), "UTF8"));
    }
    
    // opens the report page in the default browser via the Windows shell
    StringBuffer command = new StringBuffer();
    // The finished string has the form cmd.exe /c "start <url>?"<params>"", with the parameters
    // set off by their own quotes after the "?".
    command.append("cmd.exe");
    command.append(" ");
    command.append("/c");
    command.append(" ");
    command.append("\"");
    command.append("start");
    command.append(" ");
    command.append(url);
    command.append("?");
    command.append("\"");
    command.append(params);
    command.append("\"");
    command.append("\"");
    
    // Output of the shell command goes to the same writer that the confirmation line below uses.
    ExecCommand exec = new ExecCommand();
    exec.setWriter(writer);
    exec.setCommand(command.toString());
    exec.run();
    
    // Prints the full address opened, the URL plus "?" plus parameters, without the shell quoting.
    writer.println(MessageFormat.format(webDetailsMessages.getString("WebDetails.OpenedBrowser"), url.toString() + "?" + params.toString()));
  }

  /**
   * Registers "webdetails" with the short form "wd", a technical option with the short name "t",
   * an id option with no short name and the "resource" argument. The examples cover an activity
   * path, a propagation list with -t and a resource id with -id.
   */
  public static ICommandLineSpec getCommandLineSpec() {
    SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("webdetails", "wd", WebDetails.class);
    commandSpec.setShortDescription(webDetailsMessages.getString("WebDetails.CommandShortDescription"));
    commandSpec.setDescription(webDetailsMessages.getString("WebDetails.CommandDescription"));    
    commandSpec.addOption(new BooleanOptionSpec("technical", "t", false, webDetailsMessages.getString("WebDetails.Technical_OptionDescription")));
    commandSpec.addOption(new BooleanOptionSpec("id", false, webDetailsMessages.getString("WebDetails.Id_OptionDescription")));
    
    commandSpec.addArgument(new ArgumentSpec("resource", true, webDetailsMessages.getString("WebDetails.Resource_ArgumentDescription")));
    commandSpec.addExample(new ExampleSpec(webDetailsMessages.getString("WebDetails.ShowActivityDetails_ExampleTitle"), "wd /act/myActivity", MessageFormat.format(webDetailsMessages.getString("WebDetails.ShowActivityDetails_ExampleDescription"),"/act/myActivity")));
    commandSpec.addExample(new ExampleSpec(webDetailsMessages.getString("WebDetails.ShowPropagationListDetails_ExampleTitle"), "wd -t /prop/myPropList", MessageFormat.format(webDetailsMessages.getString("WebDetails.ShowPropagationListDetails_ExampleDescription"),"/prop/myPropList")));
    commandSpec.addExample(new ExampleSpec(webDetailsMessages.getString("WebDetails.ShowResourceDetailsWithId_ExampleTitle"), "wd -id dcfb2da22e1211dcc3cd00199905d653", MessageFormat.format(webDetailsMessages.getString("WebDetails.ShowResourceDetailsWithId_ExampleDescription"),"dcfb2da22e1211dcc3cd00199905d653")));    
    return commandSpec;
  }

}
