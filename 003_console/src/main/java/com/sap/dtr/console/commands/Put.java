/*
 * Uploads a local file or folder to a repository path through PutTemplate and keeps the activity
 * it used in act, so later commands can refer to it as $act, as the examples show. runCommand
 * checks that the local path exists and defaults the target to the file's own name. It picks the
 * template variant by the cip flag, makes the target absolute through the session, and calls put.
 * Checkin conflicts raised during the upload are rethrown as CheckinFailedException.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.CheckinConflictsException;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.util.PutTemplate;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

public class Put extends JDavCommand {

  private static Messages putMessages = new Messages("com.sap.dtr.console.commands.putmessages");

  // command line options
  private String contentType = null;
  private String filename = null;
  private String resource;
  /**
   * When true, the template is created with checkout in place, which the second example uses
   * without a prior checkout command.
   */
  private boolean cip = false;

  // variables set during execution
  private String act = null;

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public void setFilename(String filename) {
    this.filename = filename;
  }

  public void setResource(String resource) {
    this.resource = resource;
  }

  public void setCip(boolean cip) {
    this.cip = cip;
  }

  public String getAct() {
    return act;
  }

  public void runCommand() throws IOException, ResponseParsingException {
    try {
      File f = new File(filename);
      // A missing local path only prints a message; no exception is raised and act is left as it
      // was.
      if (!f.exists()) {
        writer.println(MessageFormat.format(putMessages.getString("Put.FileDoesNotExist"),
                                            new Object[]{filename}));
        return;
      }
      // Without a target, the last name of the local path is used; for example, c:/dir/subdir
      // becomes subdir.
      if (resource == null) {
        resource = f.getName();
      }
      PutTemplate putTemplate;
      if (cip) {
        putTemplate = PutTemplate.createWithCheckoutInPlace(getSession(), writer);
      } else {
        putTemplate = PutTemplate.create(getSession(), writer);
      }
      // createAbsolutePath on the session turns a relative target into an absolute repository path
      // before the upload.
      Path p = getSession().createAbsolutePath(new Path(resource));
      
      Path activity = putTemplate.put(f, p, contentType);
      if (activity != null)
      {
        act = activity.toString();
      }
      
    } catch (CheckinConflictsException e) {
      throw new CheckinFailedException(e);
    }
  }

  /**
   * Registers put with optional contentType and cip options, a required filename argument and an
   * optional resource argument. It also declares that the command updates the act variable, which
   * getAct exposes.
   */
  public static ICommandLineSpec getCommandLineSpec() {
    SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("put", Put.class);
    commandSpec.setShortDescription(putMessages.getString("Put.CommandShortDescription"));
    commandSpec.setDescription(putMessages.getString("Put.CommandDescription"));
    commandSpec.addOption(new StringOptionSpec("contentType", false,
        putMessages.getString("Put.ContentType_OptionDescription")));
    commandSpec.addOption(new BooleanOptionSpec("cip", "c", false,
        putMessages.getString("Put.Cip_OptionDescription")));
    commandSpec.addArgument(new ArgumentSpec("filename", true,
        putMessages.getString("Put.FileName_ArgumentDescription")));
    commandSpec.addArgument(new ArgumentSpec("resource", false,
        putMessages.getString("Put.Resource_ArgumentDescription")));
    commandSpec.updatesVariable("act");
    commandSpec.addExample(new ExampleSpec(
      putMessages.getString("Put.PutVersionedFile_ExampleTitle"),
      "checkout /ws/dir/wsp/dir/a.txt\nput c:/dir/a.txt $wr\ncheckin $act",
      MessageFormat.format(putMessages.getString("Put.PutVersionedFile_ExampleDescription"),
                           new Object[]{"/ws/dir/wsp/dir/a.txt", "$act",
                                        "put", "c:/dir/a.txt", "$wr"})));
    commandSpec.addExample(new ExampleSpec(
      putMessages.getString("Put.PutVersionedFileWithCip_ExampleTitle"),
      "put -cip c:/dir/a.txt /ws/dir/wsp/dir/a.txt",
      MessageFormat.format(putMessages.getString("Put.PutVersionedFileWithCip_ExampleDescription"),
                           new Object[]{"/ws/dir/wsp/dir/a.txt", "c:/dir/a.txt"})));
    commandSpec.addExample(new ExampleSpec(
      putMessages.getString("Put.UploadNewFolderHierarchy_ExampleTitle"),
      "/ws/dir/wsp/dir>", "put -cip c:/dir/subdir",
      MessageFormat.format(putMessages.getString("Put.UploadNewFolderHierarchy_ExampleDescription"),
                           new Object[]{"/ws/dir/wsp/dir", "c:/dir/subdir",
                                        "/ws/dir/wsp/dir/subdir", "/ws/dir/wsp/dir", "subdir"})));
    commandSpec.addExample(new ExampleSpec(
      putMessages.getString("Put.PutNonVersionedFile_ExampleTitle"),
      "put c:/dir/a.txt /ws/dir/a.txt",
      MessageFormat.format(putMessages.getString("Put.PutNonVersionedFile_ExampleDescription"),
                           new Object[]{"c:/dir/a.txt", "/ws/dir/a.txt"})));
    return commandSpec;
  }

}
