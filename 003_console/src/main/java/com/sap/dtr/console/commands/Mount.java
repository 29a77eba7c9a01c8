package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.Connection;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;
import com.sap.dtr.console.syncdb.SyncDB;
import com.sap.dtr.console.syncdb.jdbc.JDBCTransaction;

import java.io.File;
import java.text.MessageFormat;

/**
 * Class Mount is a class for the Mounting of remote folder and map it to local folder.
 * 
 */
public class Mount extends JDavCommand {

  private static Messages mountMessages = new Messages("com.sap.dtr.console.commands.mountmessages");

  private String          remoteFolder;
  private String          localFolder;
  private String          name;

  /**
   * sets the name of the local folder as a string
   * 
   * @param localFolder
   *          the name of the local folder
   */
  public void setLocalFolder(String localFolder) {
    this.localFolder = localFolder;
  }

  /**
   * sets the name of the remote folder as a string
   * 
   * @param remoteFolder
   *          the name of the remote folder
   */
  public void setRemoteFolder(String remoteFolder) {
    this.remoteFolder = remoteFolder;
  }

  /**
   * sets the name of the mount point as a string
   * 
   * @param name
   *          the name of the mount point
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Checks run from cheapest to costliest: driver class, remote resource, local folder, then the
   * database record. Except for a missing library, each failed check prints a message and returns
   * instead of throwing.
   */
  protected void runCommand() throws Exception {
    // The driver is checked first, so no local folder is created when the embedded database cannot
    // be loaded.
    checkLibraryDependecies();

    /*
     * Checking the remoteFolder.
     */
    Path remotePath = new Path(remoteFolder);
    // Both properties are requested up front: the type is checked just below, and the workspace is
    // read inside the transaction.
    final IResource resource = Resource.fetchResource(getSession(), remotePath, new PropertyNamesList().add(
        PropertyName.DAV_workspace).add(PropertyName.XCM_resource_type));
    if (resource == null) {
      writer.println(MessageFormat.format(mountMessages.getString("Mount.RemoteFolderDoesNotExist"), new Object[] { remoteFolder}));
      return;
    } else {
      String xcmType = resource.getXcmType().getValueAsString();
      // Only resources of type WORKSPACE or VCR can be mounted. Any other type ends the command
      // with a message.
      if (!(xcmType.equals("WORKSPACE") || xcmType.equals("VCR"))) {
        writer.println(mountMessages.getString("Mount.MountedResourceMustBeWorkspaceOrWithinAWorkspace"));
        return;
      }
    }

    /*
     * Checking the localFolder if it is existing and it is a folder. If not - an attempt to create folder is performed.
     */
    final File folder = new File(localFolder);
    // The local folder must either not exist yet or be an empty directory. A file or a non-empty
    // directory is rejected.
    if (folder.exists()) {
      if (folder.isFile()) {
        writer.println(MessageFormat.format(mountMessages.getString("Mount.FolderIsAFile"), new Object[] { localFolder}));
        return;
      } else {
        if (folder.list().length > 0) {
          writer.println(MessageFormat.format(mountMessages.getString("Mount.FolderIsNotEmpty"), new Object[] { localFolder}));
          return;
        }
      }
    } else {
      // mkdirs also creates any missing parent directories.
      if (!folder.mkdirs()) {
        writer.println(MessageFormat.format(mountMessages.getString("Mount.LocalFolderCreationFailed"), new Object[] { localFolder}));
        return;
      }
    }

    // The mount point is recorded inside a JDBC transaction. The success message is printed only
    // after createMountPoint returns.
    new JDBCTransaction() {
      protected void performInTransaction() throws Exception {

        Connection c = getSession().getConnection();
        Path workspacePath = resource.getProperty(PropertyName.DAV_workspace).getValueAsPath();

        // The remote path is stored in absolute form, together with the host and port of the
        // current connection.
        SyncDB.createMountPoint(name, folder, getSession().createAbsolutePath(remotePath), c.getHost(), c.getPort(),
            workspacePath);
        writer.println(MessageFormat.format(mountMessages.getString("Mount.CreatedMountPoint"),
            new Object[] { name}));

      }
    }.execute();
  }

  private void checkLibraryDependecies() {
    try {
      // Catching Throwable also turns class-loading errors such as NoClassDefFoundError into a
      // CommandLineException that names derby.jar.
      Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
    } catch (Throwable t) {
      throw new CommandLineException(MessageFormat.format(mountMessages.getString("Mount.LibraryMissing"),
          new Object[] { "derby.jar"}));
    }
  }

  /**
   * Get the command line specification for this command.
   * 
   * @return an ICommandLineSpec object
   */
  public static ICommandLineSpec getCommandLineSpec() {
    // Registers the command as "mount" with no short alias.
    SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("mount", Mount.class);
    commandSpec.setShortDescription(mountMessages.getString("Mount.CommandShortDescription"));

    commandSpec.addArgument(new ArgumentSpec("remoteFolder", true, mountMessages
        .getString("Mount.RemoteFolder_ArgumentDescription")));
    commandSpec.addArgument(new ArgumentSpec("localFolder", true, mountMessages
        .getString("Mount.LocalFolder_ArgumentDescription")));
    commandSpec.addArgument(new ArgumentSpec("name", true, mountMessages.getString("Mount.Name_ArgumentDescription")));

    commandSpec.addExample(new ExampleSpec(mountMessages.getString("Mount.MountVersionedFolder_ExampleTitle"),
        "mount /ws/dir/wsp/dir c:/sync/dir mp1", MessageFormat.format(mountMessages
            .getString("Mount.MountVersionedFolder_ExampleDescription"), new Object[] { "/ws/dir/wsp/dir",
            "c:/sync/dir", "mp1"})));
    return commandSpec;
  }
}
