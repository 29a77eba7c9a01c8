package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.syncdb.MountPoint;
import com.sap.dtr.console.syncdb.SyncDB;
import com.sap.dtr.console.syncdb.jdbc.JDBCTransaction;

import java.text.MessageFormat;

/**
 * Command "unmount": removes a mount point from the local sync database, and with -r also its
 * local content.
 */
public class Unmount extends JDavCommand {

    private static Messages unmountMessages =
            new Messages ("com.sap.dtr.console.commands.unmountmessages");

    private String name;
    private boolean removeLocalContent;


    public Unmount () {
    }

    /**
     * Sets the name of the mount point that has to be removed.
     *
     * @param name sets the name of the mount point that has to be removed
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the remove property. The default value for <code>remove</code> is <code>false</code>. If the remove
     * property is set to <code>true</code>, the local content of the mount point is removed as well.
     *
     * @param removeLocalContent sets remove property
     */
    public void setR(boolean removeLocalContent) {
        this.removeLocalContent = removeLocalContent;
    }


    protected void runCommand() throws Exception {
        // Checks for the Derby driver before the transaction is opened.
        checkLibraryDependecies();

        new JDBCTransaction() {
            protected void performInTransaction() throws Exception {
                // Lookup and removal share one transaction. An unknown name only prints a message
                // and does not fail the command.
                MountPoint mountPoint = SyncDB.getMountPoint (name);
                if (mountPoint == null) {
                    writer.println(unmountMessages.getString("Unmount.NoSuchMountPoint"));
                } else {
                    mountPoint.remove(removeLocalContent);
                    writer.println(MessageFormat.format (unmountMessages.getString ("Unmount.DeletedMountPoint"), name));
                }
            }
        }.execute();

    }

    private void checkLibraryDependecies() {
        try {
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
        } catch (Throwable t) {
            throw new CommandLineException (MessageFormat.format(unmountMessages.getString("Unmount.LibraryMissing_Exception"), "derby.jar"));
        }
    }


    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec =
            new SimpleCommandLineSpec("unmount", Unmount.class);

        commandSpec.setShortDescription(unmountMessages.getString ("Unmount.CommandShortDescription"));

        // Option "r" is given without a short name, unlike options that pass both a long and a
        // short form.
        commandSpec.addOption(new BooleanOptionSpec("r",
            false,
            unmountMessages.getString ("Unmount.Remove_OptionDescription")));

        commandSpec.addArgument(new ArgumentSpec("name",
            true,
            unmountMessages.getString("Unmount.Name_ArgumentDescription")));

        commandSpec.addExample(new ExampleSpec (unmountMessages.getString ("Unmount.UnmountResource_ExampleTitle"),
            "unmount -r mymountpoint",
            MessageFormat.format(unmountMessages.getString ("Unmount.UnmountResource_ExampleDescription"),
                    "mymountpoint")));

        return commandSpec;
    }
}
