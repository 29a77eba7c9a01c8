package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.ActivityArgumentSpec;
import com.sap.dtr.console.commands.service.Propfinder;
import com.sap.dtr.console.commands.values.ActivityValue;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;

/**
 * Fascade for command line tool 'undelete' commands. An 'undelete' command
 * can be called via command line or using the fascade of this class.
 */
public class Undelete extends JDavCommand {

    private static Messages undeleteMessages = new Messages ("com.sap.dtr.console.commands.undeletemessages");

    private String resourcePath;
    private String activity;
    private boolean checkin = false;
    /**
     * Path of the activity actually used. It is declared below as the updated variable "act".
     */
    private String act;

    public Undelete() {
    }

    /**
     * Sets which resource the command line tool should work on.
     *
     * @param resourcePath set the resource to work on
     */
    public void setResource (String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Sets the path to the activity in which the resource is undeleted. The activity is created if it does not exist.
     *
     * @param activity set the path of the activity to use
     */
    public void setActivity(String activity) {
        this.activity = activity;
    }

    /**
     * Sets the checkin property. The default value for <code>checkin</code> is <code>false</code>. If checkin
     * property is set to <code>false</code>, the undelete operation does not check in the activity, instead leaves
     * it in its current state (activity open). If checkin property is set to <code>true</code>, the undelete operation
     * checks in the activity after the resource is undeleted.
     *
     * @param checkin sets checkin property
     */
    public void setCheckin(boolean checkin) {
        this.checkin = checkin;
    }

    public String getAct() {
        return act;
    }

    /**
     * Fascade for command line tool. {@link #setResource (String)} has to be called before calling this method.
     *
     * @throws Exception
     */
    protected void runCommand() throws Exception {
        PropertyNamesList pnl = new PropertyNamesList();
        pnl.add (PropertyName.XCM_oid).add (PropertyName.DAV_workspace).add (PropertyName.XCM_deleted);

        Propfinder pf = new Propfinder (getSession());
        // The query is appended to the path for a depth-0 PROPFIND, and only the first returned
        // resource is used.
        IResource resource = pf.propfind (new Path (resourcePath.toString() + "?showDeleted=true"), "0", pnl)[0];

        // Only a resource flagged as deleted may be undeleted. Otherwise the command aborts before
        // any activity is created.
        if (!resource.getProperty (PropertyName.XCM_deleted).getValueAsBoolean()) {
            throw new CommandLineException (MessageFormat.format (
                    undeleteMessages.getString ("Undelete.NoDeletedResource_Exception"), resourcePath));
        }

        String oid = resource.getProperty (PropertyName.XCM_oid).getValueAsString();

        PropertyNamesList wspPnl = new PropertyNamesList();
        wspPnl.add (PropertyName.XCM_oid);

        IResource wsp = resource.getProperty (PropertyName.DAV_workspace).getValueAsResources(getSession(),
                wspPnl)[0];

        String wspOid = wsp.getProperty (PropertyName.XCM_oid).getValueAsString();

        // The path joins workspace oid and resource oid: workspace "W" and resource "R" give
        // "/vcr/W_R".
        String vcrPath = "/vcr/" + wspOid + "_" + oid;
        IResource vcr = new Resource (new Path (vcrPath), getSession());

        // Create Activity
        if (activity == null) {
            // With no activity given, a new one with a unique suffix is created. createActivity
            // then sets both activity and act.
            String activityName = "act_cip_" + getUniqueSuffix();
            createActivity(activityName);
        } else {
            // An existing activity is reused as given, and a missing one is created under the
            // parent of its full path.
            if (Resource.fetchResource (getSession(), new Path (activity), new PropertyNamesList()) == null) {
                createActivity(activity);
            } else {
                this.act = activity;
            }
        }

        // Every branch above leaves activity non-null here.
        IResource actRes = new Resource (new Path (activity), getSession());

        // The resource is checked out into the activity, and the deleted flag is then set to "F"
        // on the working resource.
        IResource workingResource = vcr.checkout (actRes);

        workingResource.setProperty(PropertyName.XCM_deleted, "F");

        writer.println (MessageFormat.format (undeleteMessages.getString ("Undelete.Undeleted"), resourcePath));

        // Without checkin the activity stays open, and act still reports its path.
        if (checkin) {
            actRes.checkin();
            writer.println (MessageFormat.format (undeleteMessages.getString ("Undelete.CheckedIn"), activity));
        }
    }

    /**
     * Creates the activity in the parent collection of its full path. activity is replaced by the
     * path the server returns, while the printed message shows the locally computed path.
     */
    private void createActivity(String activityName) throws IOException {
        Path activityPath = new Path(new ActivityValue(activityName).getFullPath());
        IResource actCollection = Resource.fetchResource(getSession(), activityPath.getParent(),
                new PropertyNamesList());

        this.activity = actCollection.createActivity(activityName).getPath().toString();
        this.act = activity;
        writer.println(MessageFormat.format (undeleteMessages.getString("Undelete.CreatedActivity"),
                activityPath.toString()));
    }

    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("undelete", "undel", Undelete.class);

        commandSpec.setShortDescription (undeleteMessages.getString ("Undelete.CommandShortDescription"));

        commandSpec.addOption(new BooleanOptionSpec ("checkin",
                "ci",
                false,
                undeleteMessages.getString ("Undelete.Checkin_OptionDescription")));

        commandSpec.addArgument(new ArgumentSpec ("resource",
                true,
                undeleteMessages.getString ("Undelete.Resource_ArgumentDescription")));

        commandSpec.addArgument(new ActivityArgumentSpec (false,
                undeleteMessages.getString ("Undelete.Activity_ArgumentDescription")));

        commandSpec.updatesVariable ("act");

        commandSpec.addExample(new ExampleSpec (undeleteMessages.getString ("Undelete.UndeleteFile_ExampleTitle"),
                "undelete /ws/dir/wsp/dir/a.txt",
                MessageFormat.format (undeleteMessages.getString ("Undelete.UndeleteFile_ExampleDescription"),
                        "/ws/dir/wsp/dir/a.txt")));

        return commandSpec;
    }
}
