/*
 * Prints every mount point stored in SyncDB as a five-column table: name, absolute local folder,
 * host:port, remote path and workspace path. The command sends no request of its own; it only
 * reads SyncDB and writes the table.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.io.ModifiableTableModel;
import com.sap.dtr.console.syncdb.MountPoint;
import com.sap.dtr.console.syncdb.SyncDB;

import java.util.Iterator;

public class ListMountPoints extends JDavCommand
{

    private static Messages listMountPointsMessages = new Messages(
            "com.sap.dtr.console.commands.listmountpointsmessages");

    protected void runCommand() throws Exception
    {
        ModifiableTableModel table = new ModifiableTableModel();
        // Headings are set once; column indexes 0 to 4 must match the setValue calls below.
        table.setHeading(0, listMountPointsMessages.getString("ListMountPoints.Name")).setHeading(1,
                listMountPointsMessages.getString("ListMountPoints.LocalFolder")).setHeading(2,
                listMountPointsMessages.getString("ListMountPoints.Host_Port")).setHeading(3,
                listMountPointsMessages.getString("ListMountPoints.RemotePath")).setHeading(4,
                listMountPointsMessages.getString("ListMountPoints.Workspace"));

        Iterator it = SyncDB.listMountPoints();
        // The row index grows once per mount point, so rows follow the iterator's order; with no
        // mount points, only the headings are set.
        int row = 0;
        while (it.hasNext())
        {
            MountPoint mp = (MountPoint) it.next();
            // Host and port are joined: host h with port 50000 gives h:50000.
            table.setValue(row, 0, mp.getName()).setValue(row, 1, mp.getLocalFolder().getAbsolutePath()).setValue(row, 2,
                    mp.getHost() + ":" + Integer.toString(mp.getPort())).setValue(row, 3,
                    mp.getRemotePath().toString()).setValue(row, 4, mp.getWorkspacePath().toString());
            row++;
        }

        writer.print(table);
    }

    public static ICommandLineSpec getCommandLineSpec()
    {
        // Registered under the single name lsmp, with no options or arguments.
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("lsmp", ListMountPoints.class);
        commandSpec.setShortDescription(listMountPointsMessages
                .getString("ListMountPoints.CommandShortDescription"));
        commandSpec.setDescription(listMountPointsMessages.getString("ListMountPoints.CommandDescription"));
        commandSpec.addExample(new ExampleSpec(listMountPointsMessages
                .getString("ListMountPoints.ListAllMountPoints_ExampleTitle"), "lsmp",
                listMountPointsMessages.getString("ListMountPoints.ListAllMountPoints_ExampleDescription")));

        return commandSpec;
    }
}
