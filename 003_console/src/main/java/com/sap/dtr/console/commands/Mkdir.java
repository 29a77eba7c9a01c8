package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.values.ActivityValue;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.MkColRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Class Mkdir is a class for the creation of folders.
 * 
 */
public class Mkdir extends JDavCommand {

  private static Messages mkDirMessages = new Messages("com.sap.dtr.console.commands.mkdirmessages");
  private Path            resourcePath;
  private boolean         cip                      = false;

  /**
   * sets the add activity flag
   * 
   * @param cip
   *          an add activity flag
   */
  public void setCip(boolean cip) {
    this.cip = cip;
  }

  /**
   * sets the name of the folder as a string
   * 
   * @param resourcePath
   *          the name of the folder
   */
  public void setResource(String resourcePath) {
    this.resourcePath = new Path(resourcePath);
  }

  /**
   * Runs up to three server steps in a fixed order: with -cip it first creates an activity and
   * checks out the parent. It then sends MKCOL, and with -cip it finally checks the activity in.
   * The checkout must come before MKCOL, because the folder is created inside the working resource
   * the checkout returns.
   */
  protected void runCommand() throws IOException, ResponseParsingException {
    /*
     * If -cip is specified: - create an activity. - checkout parent folder
     */
    String activityName = "act_cip_" + getUniqueSuffix();
    // The activity path is built on every call but is only used when -cip is set.
    Path activityPath = new Path(new ActivityValue(activityName).getFullPath());

    if (cip) {
      /*
       * Create path to the parent of the new folder in the workspace of the working folder.
       */
      resourcePath = getSession().getDirectory().append(resourcePath);
      IResource parentRes = Resource.fetchResource(getSession(), resourcePath.getParent(), new PropertyNamesList());
      // This check runs before the activity is created, so a missing parent leaves nothing behind
      // on the server.
      if (parentRes == null)
        throw new CommandLineException(MessageFormat.format(mkDirMessages
            .getString("Mkdir.ParentCollectionNotFound_Exception"), new Object[] { resourcePath.getParent().toString()}));

      // activity collection can be the parent of parent or itself
      IResource actCollection = Resource.fetchResource(getSession(), activityPath.getParent(), new PropertyNamesList());
      IResource activity = actCollection.createActivity(activityName);
      writer.println(MessageFormat.format(mkDirMessages.getString("Mkdir.CreatedActivity"), new Object[] { activityPath
          .toString()}));

      IResource workingResource = parentRes.checkout(activity);

      String name = resourcePath.getName();
      writer.println(MessageFormat.format(mkDirMessages.getString("Mkdir.CreatedWorkingResource"), new Object[] { workingResource
          .getPath().toString()}));
      // The new folder is redirected under the working resource. For a working resource at /a/wr
      // and the argument /ws/dir/wsp/dir/subdir, this gives /a/wr/subdir.
      resourcePath = new Path(workingResource.getPath().toString() + '/' + name);
    }

    /*
     * Create a MKCOL request for the new folder.
     */
    MkColRequest request = new MkColRequest(getSession(), resourcePath);
    // Only a 201 reply has a handler here; any other status is left to the adapter's defaults.
    FailOnAllResponsesAdapter responseVisitor = new FailOnAllResponsesAdapter() {
      public void process_201_Created(CreatedResponse response) {
        // With -cip this prints the working-resource path, not the path the user typed.
        writer.println(MessageFormat.format(mkDirMessages.getString("Mkdir.CreatedFolder"), new Object[] { resourcePath
            .toString()}));
      }
    };
    request.execute(responseVisitor);

    if (cip) {
      /*
       * If -cip is specified, checkin the activity and write to the console the checked in path and the activity.
       */
      IResource activity = Resource.fetchResource(getSession(), activityPath, new PropertyNamesList());
      activity.checkin();
      writer.println(MessageFormat.format(mkDirMessages.getString("Mkdir.CheckedIn"), new Object[] { activity.getPath().toString()}));
    }
  }

  /**
   * Get the command line specification for this command.
   * 
   * @return an ICommandLineSpec object
   */
  public static ICommandLineSpec getCommandLineSpec() {
    // Registers the command as "mkdir" with the short alias "md".
    SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("mkdir", "md", Mkdir.class);
    commandSpec.setShortDescription(mkDirMessages.getString("Mkdir.CommandShortDescription"));
    commandSpec.setDescription(mkDirMessages.getString("Mkdir.CommandDescription"));
    commandSpec.addOption(new BooleanOptionSpec("cip", "c", false, mkDirMessages.getString("Mkdir.Cip_OptionDescription")));
    commandSpec.addArgument(new ArgumentSpec("resource", true, mkDirMessages.getString("Mkdir.Resource_ArgumentDescription")));
    // This example does by hand what -cip does in one call: checkout, then mkdir under $wr, then
    // checkin of $act.
    commandSpec.addExample(new ExampleSpec(mkDirMessages
        .getString("Mkdir.CreateDirUnderVersionedCollection_ExampleTitle"), "" + "checkout /ws/dir/wsp/dir/\n"
        + "mkdir $wr/subdir\n" + "checkin $act", MessageFormat.format(mkDirMessages
        .getString("Mkdir.CreateDirUnderVersionedCollection_ExampleDescription"), new Object[] { "/ws/dir/wsp/dir/",
        "$act", "mkdir", "subdir", "$wr"})));
    commandSpec.addExample(new ExampleSpec(mkDirMessages
        .getString("Mkdir.CreateDirUnderVersionedCollectionWithCip_ExampleTitle"), "mkdir -cip /ws/dir/wsp/dir/subdir", MessageFormat
        .format(mkDirMessages.getString("Mkdir.CreateDirUnderVersionedCollectionWithCip_ExampleDescription"), new Object[] {
            "/ws/dir/wsp/dir", "subdir"})));

    commandSpec.addExample(new ExampleSpec(mkDirMessages
        .getString("Mkdir.CreateDirUnderNonVersionedCollection_ExampleTitle"), "mkdir /ws/dir", MessageFormat.format(mkDirMessages
        .getString("Mkdir.CreateDirUnderNonVersionedCollection_ExampleDescription"), new Object[] { "/ws/dir"})));
    return commandSpec;
  }
}
