package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.service.Mkfusioner;
import com.sap.dtr.console.commands.service.Syncer;
import com.sap.dtr.console.commands.values.ActivityValue;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;
import com.sap.dtr.console.namespace.PropertyNamesList;
import com.sap.dtr.console.util.PutTemplate;

import java.io.File;
import java.text.MessageFormat;

public class Mkfusion extends JDavCommand {
  
  private static Messages mkFusionMessages = new Messages("com.sap.dtr.console.commands.mkfusionmessages");
  private Path fusion;
  private boolean cip = false;
  private Path sourcePath;
  private Path sourceWorkspacePath;
  private String sourceSessionID;
  private String act;

  /**
   * sets the name of the fusion folder as a string
   * 
   * @param fusion
   *          the name of the fusion folder
   */
  public void setFusion(String fusion) {
    this.fusion = new Path(fusion);
  }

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
   * sets the source path as a string
   * 
   * @param sourcePathStr
   *          the path where the file contents came from
   */
  public void setSourcePath(String sourcePathStr) {
    sourcePath = new Path(sourcePathStr);
  }

  /**
   * sets the source workspace as a string
   * 
   * @param sourceWorkspaceStr
   *          the source workspace
   */
  public void setSourceWorkspace(String sourceWorkspaceStr) {
    sourceWorkspacePath = new Path(sourceWorkspaceStr);
  }

  /**
   * sets the source session as a string
   * 
   * @param sourceSession
   *          the source session
   */
  public void setSourceSession(String sourceSession) {
    sourceSessionID = sourceSession;
  }

  /**
   * @return the path of the activity created with -cip, or null if none was created
   */
  public String getAct() {
    return act;
  }

  /**
   * Creates an empty fusion, optionally fills it from a folder synced through another session, and
   * with -cip wraps both in one activity. Check-in comes last, so the fusion and its copied
   * content go into the same activity.
   */
  protected void runCommand() throws Exception, ResponseParsingException {
    // -sourcePath needs -sourceWorkspace, because the two are joined below. -sourceWorkspace on
    // its own is accepted and ignored.
    if (sourcePath != null && sourceWorkspacePath == null)
      throw new CommandLineException(MessageFormat.format(mkFusionMessages.getString("Mkfusion.SourceWorkspaceMissing_Exception"), new Object[] { "sourcePath", "sourceWorkspace"}));
    /*
     * If -cip is specified: - create an activity. - checkout parent folder
     */
    String activityName = "act_cip_" + getUniqueSuffix();
    Path activityPath = new Path(new ActivityValue(activityName).getFullPath());

    if (cip) {
      /*
       * Create path to the parent of the new fusion in the workspace of the working folder.
       */
      fusion = getSession().getDirectory().append(fusion);
      IResource parentRes = Resource.fetchResource(getSession(), fusion.getParent(), new PropertyNamesList());
      if (parentRes == null)
        throw new CommandLineException(MessageFormat.format(mkFusionMessages
            .getString("Mkfusion.ParentCollectionNotFound_Exception"), new Object[] { fusion.getParent().toString()}));

      // activity collection can be the parent of parent or itself
      IResource actCollection = Resource.fetchResource(getSession(), activityPath.getParent(), new PropertyNamesList());
      IResource activity = actCollection.createActivity(activityName);
      // act is set only here, so getAct() returns null without -cip. The command spec publishes
      // this value as the variable "act".
      act = activityPath.toString();
      writer.println(MessageFormat.format(mkFusionMessages.getString("Mkfusion.CreatedActivity"), new Object[] { act }));

      // The checkout must precede createFusion, because the fusion path is rebuilt under this
      // working resource.
      IResource workingResource = parentRes.checkout(activity);

      String name = fusion.getName();
      writer.println(MessageFormat.format(mkFusionMessages.getString("Mkfusion.CreatedWorkingResource"), new Object[] { workingResource
          .getPath().toString()}));
      fusion = new Path(workingResource.getPath().toString() + '/' + name);
    }

    // Without -sourceSession the content is read through the same session that creates the fusion.
    // Otherwise the ID is looked up in SessionManager.
    Session sourceSession;
    if (sourceSessionID == null) {
      sourceSession = getSession();
    } else {
      sourceSession = SessionManager.getInstance().getSession(sourceSessionID);
    }

    // After the -cip branch the path is already absolute, so this only resolves a relative
    // argument given without -cip.
    if (fusion.isRelative()) {
      fusion = getSession().getDirectory().append(fusion);
    }

    // The fusion is always created through the current session, never through the source session.
    Mkfusioner mkfusioner = new Mkfusioner(getSession());
    mkfusioner.createFusion(fusion);
    
    writer.println(MessageFormat.format(mkFusionMessages.getString("Mkfusion.CreatedFusion"), new Object[] { fusion }));
    
    if (sourcePath != null) {
      // The sync path is the workspace joined with the source path. For example, -sw /ws/dir/wsp
      // with -sp /dir/test gives /ws/dir/wsp/dir/test.
      File localSyncFolder = new Syncer(sourceSession).sync(sourceWorkspacePath.append(sourcePath));
      // The local copy is uploaded through the current session. This lets the content come from a
      // different server than the target.
      PutTemplate.create(getSession()).putCollection(localSyncFolder, fusion);
    }

    if (cip) {
      /*
       * If -cip is specified, checkin the activity and write to the console the checked in path and the activity.
       */
      IResource activity = Resource.fetchResource(getSession(), activityPath, new PropertyNamesList());
      activity.checkin();
      writer.println(MessageFormat.format(mkFusionMessages.getString("Mkfusion.CheckedIn"), new Object[] { activity.getPath().toString()}));
    }
  }

  /**
   * @return the command line specification for this command
   */
  public static ICommandLineSpec getCommandLineSpec() {
    SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("mkfusion", "mf", Mkfusion.class);
    commandSpec.setShortDescription(mkFusionMessages.getString("Mkfusion.CommandShortDescription"));
    commandSpec.addArgument(new ArgumentSpec("fusion", true, mkFusionMessages.getString("Mkfusion.Fusion_ArgumentDescription")));
    commandSpec.addOption(new BooleanOptionSpec("cip", "c", false, mkFusionMessages.getString("Mkfusion.Cip_OptionDescription")));
    commandSpec.addOption(new StringOptionSpec("sourceSession", "ssess", false, mkFusionMessages.getString("Mkfusion.SourceSession_OptionDescription")));
    commandSpec.addOption(new StringOptionSpec("sourceWorkspace", "sw", false, mkFusionMessages.getString("Mkfusion.SourceWorkspace_OptionDescription")));
    commandSpec.addOption(new StringOptionSpec("sourcePath", "sp", false, mkFusionMessages.getString("Mkfusion.SourcePath_OptionDescription")));
    // Declares that running this command sets the console variable "act" (see getAct).
    commandSpec.updatesVariable("act");
    commandSpec.addExample(new ExampleSpec(mkFusionMessages.getString("Mkfusion.CreateFusion_ExampleTitle"), "" + "checkout /ws/dir/wsp/dir/\n" + "mf $wr/fusion\n"
        + "checkin $act", MessageFormat.format(mkFusionMessages.getString("Mkfusion.CreateFusion_ExampleDescription"), new Object[] { "/ws/dir/wsp/dir/", "$act", "mf",
        "fusion", "$wr"})));
    commandSpec.addExample(new ExampleSpec(mkFusionMessages.getString("Mkfusion.CreateFusionWithCip_ExampleTitle"), "mf -cip /ws/dir/wsp/dir/fusion", MessageFormat
        .format(mkFusionMessages.getString("Mkfusion.CreateFusionWithCip_ExampleDescription"), new Object[] { "/ws/dir/wsp/dir", "fusion"})));
    // The example combines -cip with a source session, workspace and path so that the new fusion
    // is filled in the same run.
    commandSpec.addExample(new ExampleSpec(mkFusionMessages.getString("Mkfusion.CreateFusionWithCipAndPopulate_ExampleTitle"), "mf -c -ssess dtr2 -sw /ws/dir/wsp -sp /dir/test fusion",
        MessageFormat.format(mkFusionMessages.getString("Mkfusion.CreateFusionWithCipAndPopulate_ExampleDescription"), new Object[] { "fusion", "/ws/dir/wsp/dir/test", "dtr2"})));
    return commandSpec; 
  }
}
