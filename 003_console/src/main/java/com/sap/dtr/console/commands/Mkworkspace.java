/*
 * Creates a workspace on the server with two requests in a fixed order. A PROPPATCH first sets the
 * XCM workspace-enabled property to "T" on the folder that will hold the new workspace. A
 * MKWORKSPACE request then creates the workspace at the resolved path. Each request gets its own
 * response visitor that overrides only the status handlers this command reacts to.
 * getCommandLineSpec registers the command as "mkworkspace" with the alias "mw" and one required
 * argument.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.MkWorkspaceRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ProppatchRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;
import com.sap.dtr.console.namespace.PropertyName;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Class Mkworkspace is a class for the creation of a workspace.
 * 
 */
public class Mkworkspace extends JDavCommand {

  private static Messages mkWorkspaceMessages = new Messages("com.sap.dtr.console.commands.mkworkspacemessages");
  private String workspace;

  /**
   * sets the name of the workspace as a string
   * 
   * @param workspace
   *          the name of the workspace
   */
  public void setWorkspace(String workspace) {
    this.workspace = workspace;
  }

  protected void runCommand() throws IOException, ResponseParsingException {
    /*
     * Create path to the new workspace resource.
     */
    Session session = getSession();
    // The session turns the raw argument into the path used by both requests, and its parent
    // becomes the folder that receives the property.
    Path wspPath = session.createAbsolutePath(new Path(workspace));

    Path parentFolder = wspPath.getParent();

    /*
     * Set the XCM workspace enabled property on the parent folder before creating the workspace in it.
     */
    Map propertySettings = new HashMap();
    // The property has to be on the parent before the workspace is made in it, which is why this
    // PROPPATCH is built and run before the MKWORKSPACE request.
    propertySettings.put(PropertyName.XCM_workspace_enabled, "T");
    ProppatchRequest setXcmWorkspaceEnabled = new ProppatchRequest(getSession(), parentFolder, propertySettings, null);
    FailOnAllResponsesAdapter responseVisitor1 = new FailOnAllResponsesAdapter() {
      // A 207 multi-status reply is printed as a table of the resources and properties it reports.
      public void process_207_MultiStatus(MultiStatusResponse response) {
        writer.print(new ResourcePropertiesTableModel(response.getResources()));
      }

      // A 200 reply is accepted and prints nothing.
      public void process_200_Ok(OkResponse response) {
      }
    };
    // Runs the property update before the workspace request below, matching the required order.
    setXcmWorkspaceEnabled.execute(responseVisitor1);

    /*
     * Make workspace on server side.
     */
    MkWorkspaceRequest mkWorkspace = new MkWorkspaceRequest(getSession(), wspPath);
    FailOnAllResponsesAdapter responseVisitor2 = new FailOnAllResponsesAdapter() {
      public void process_201_Created(CreatedResponse response) {
        // Echoes the workspace argument exactly as the user typed it, not the resolved absolute
        // path.
        writer.println(MessageFormat.format(mkWorkspaceMessages.getString("Mkworkspace.CreatedWorkspace"), new Object[] { workspace}));
      }
    };
    mkWorkspace.execute(responseVisitor2);
  }

  /**
   * Get the command line specification for this command.
   * 
   * @return an ICommandLineSpec object
   */
  public static ICommandLineSpec getCommandLineSpec() {
    SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("mkworkspace", "mw", Mkworkspace.class);
    commandSpec.setShortDescription(mkWorkspaceMessages.getString("Mkworkspace.CommandShortDescription"));
    // The single required argument named "workspace" corresponds to setWorkspace.
    commandSpec.addArgument(new ArgumentSpec("workspace", true, mkWorkspaceMessages.getString("Mkworkspace.Workspace_ArgumentDescription")));
    commandSpec.addExample(new ExampleSpec(mkWorkspaceMessages.getString("Mkworkspace.CreateWorkspace_ExampleTitle"), "mw /ws/dir/wsp", MessageFormat
        .format(mkWorkspaceMessages.getString("Mkworkspace.CreateWorkspace_ExampleDescription"), new Object[] { "/ws/dir/wsp/", "/ws/dir/"})));
    return commandSpec;
  }
}
