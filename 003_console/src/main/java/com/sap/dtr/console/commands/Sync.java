/*
 * Synchronizes a repository resource into a working-copy mount point, then reports the point it
 * reached. runCommand first checks that the embedded Derby driver can be loaded. It then parses
 * the optional toTime into UTC milliseconds and runs a Syncer inside a JDBC transaction, which
 * records the synced ISN. Next it asks the server for the resource's workspace and derives
 * syncedToTime from either the matching integration resource or the workspace creation date. The
 * setters must be called before runCommand, and the two results are read afterwards through the
 * getters named in getCommandLineSpec.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.ExpandedProperty;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.service.Syncer;
import com.sap.dtr.console.deltav.ExpandPropertyReportRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.PropfindRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;
import com.sap.dtr.console.syncdb.jdbc.JDBCTransaction;

import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Sync extends JDavCommand {

    private static Messages syncMessages = new Messages("com.sap.dtr.console.commands.syncmessages");

    /**
     * Fourteen digits with no separators, e.g. "20070207140000" from the second usage example.
     */
    private static final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    private static final TimeZone utcTimeZone = TimeZone.getTimeZone("GMT");

    static {
        // Makes toTime be read as UTC rather than in the JVM default zone; without it the same
        // string would give a different instant on hosts in other zones.
        df.setTimeZone(utcTimeZone);
    }

    private String mountPointName;
    private boolean verbose;
    private boolean progress;
    private String resourcePath;
    private String toTime;
    /**
     * Stays null when no toTime is given, and that null is passed straight to Syncer.sync.
     */
    private Long toTimestamp;
    /**
     * Parsed from the Syncer's string result; a value of 0 or less selects the creation-date
     * branch when syncedToTime is derived.
     */
    private int syncedToIsn;
    /**
     * Holds a date in the DAV:getlastmodified style (for example "Wed, 07 Feb 2007 14:00:00 GMT")
     * in both branches.
     */
    private String syncedToTime;

    public Sync() {
    }

    /**
     * Sets which resource the command line tool should work on.
     *
     * @param resourcePath set the resource to work on
     */
    public void setResource(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * Sets the name of the mount point in the working copy where the changes have to be applied.
     *
     * @param mountPointName working copy mount point name
     */
    public void setMountPointName(String mountPointName) {
        this.mountPointName = mountPointName;
    }

    /**
     * Sets the verbose property. The default value for <code>verbose</code> is <code>false</code>.
     *
     * @param verbose sets verbose property
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Sets the progress property. The default value for <code>progress</code> is <code>false</code>. If progress
     * property is set to <code>true</code>, the sync operation reports its progress.
     *
     * @param progress sets progress property
     */
    public void setProgress(boolean progress) {
        this.progress = progress;
    }

    /**
     * Sets <code>timeStamp</code> property. Timestamp has to be passed in the following format:
     * <UL><LI>yyyy = year, ex: 2007</LI>
     * <LI>MM = month in year (double digits), ex: 07 means July</LI>
     * <LI>dd = day in month (double digits), ex: 13</LI>
     * <LI>HH = hour in day (24-hour clock, double digits), ex: 14</LI>
     * <LI>mm = minute in hour (double digits), ex: 07</LI>
     * <LI>ss = seconds in minute (double digits), ex: 00</LI></UL>
     * For example, the timeStamp ' 20070713140700 ' means 'July, 13, 2007 - 14:07:00 (UTC timezone)'.
     *
     * @param timeStamp time stamp to which the source workspace should be synchronized
     */
    public void setToTime(String timeStamp) {
        this.toTime = timeStamp;
    }

    /**
     * Runs the 'sync' command.
     *
     * @throws IOException
     * @throws ResponseParsingException
     */
    protected void runCommand() throws IOException, ResponseParsingException {
        // Runs before any parsing or server access, so a missing Derby library fails fast with a
        // CommandLineException.
        checkLibraryDependecies();

        if (toTime != null) {
            try {
                Date d = df.parse (toTime);
                toTimestamp = new Long(d.getTime());
            } catch (ParseException e) {
                writer.println(MessageFormat.format(syncMessages.getString("Sync.InvalidDateFormat"), "yyyyMMddHHmmss"));
                return;
            }
        }

        // The anonymous subclass reads and writes this command's fields; a non-numeric ISN string
        // makes Integer.parseInt throw NumberFormatException out of performInTransaction.
        new JDBCTransaction() {
            protected void performInTransaction() throws Exception {
                Syncer syncer = new Syncer (getSession(), writer, verbose, progress);
                syncer.sync(new Path(resourcePath), mountPointName, toTimestamp);
                syncedToIsn = Integer.parseInt(syncer.getSyncedToIsn());
            }
        }.execute();

        // Depth "0" limits the report to the resource itself; DAV:workspace is expanded so the
        // workspace oid and creation date arrive in the same request.
        ExpandPropertyReportRequest expandProperty = new ExpandPropertyReportRequest (getSession(), new Path (resourcePath), "0",
                new PropertyNamesList().addExpanded(PropertyName.DAV_workspace,
                        new PropertyNamesList().add(PropertyName.XCM_oid).add(PropertyName.DAV_creationdate)));

        // Declared final so the anonymous adapters can fill it; it is reused later for the
        // PROPFIND result.
        final List resourceList = new LinkedList();
        expandProperty.execute (new FailOnAllResponsesAdapter() {
            public void process_207_MultiStatus (MultiStatusResponse response) {
                resourceList.add (response.getResources()[0]);
            }
        });

        // Takes the first resource of the multistatus, then the first workspace in the expanded
        // property.
        Resource resource =  (Resource) resourceList.get(0);
        ExpandedProperty wspProperty = (ExpandedProperty) resource.getProperty(PropertyName.DAV_workspace);
        Resource workspace = wspProperty.getValueAsResources()[0];
        String wspID = workspace.getProperty(PropertyName.XCM_oid).getValueAsString();

        // A positive ISN names an integration resource, e.g. workspace oid "abc" with ISN 42 gives
        // "/int/abc_42", whose last-modified date is taken as is.
        if (syncedToIsn > 0) {
            PropfindRequest propfind = new PropfindRequest(getSession(), new Path ("/int/" + wspID + "_" + Integer.toString (syncedToIsn)),
                    "0", new PropertyNamesList().add(PropertyName.DAV_getlastmodified));

            propfind.execute(new FailOnAllResponsesAdapter() {
                public void process_207_MultiStatus (MultiStatusResponse response) {
                    // Clearing is needed so that get(0) returns the integration resource and not
                    // the resource stored by the earlier report.
                    resourceList.clear();
                    resourceList.add (response.getResources()[0]);
                }
            });

            Resource integration =  (Resource) resourceList.get(0);
            syncedToTime = integration.getProperty(PropertyName.DAV_getlastmodified).getValueAsString();
        } else {
            // The creation date is converted from ISO form to the getlastmodified form, e.g.
            // "2007-02-07T14:00:00Z" becomes "Wed, 07 Feb 2007 14:00:00 GMT"; both formats use the
            // JVM default zone, so the fields carry over unchanged.
            String creationdateStr = workspace.getProperty(PropertyName.DAV_creationdate).getValueAsString();
            try {
                DateFormat creationdateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
                Date creationdate = creationdateFormat.parse(creationdateStr);
                DateFormat getlastmodifiedFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'",
                        Locale.ENGLISH);
                syncedToTime = getlastmodifiedFormat.format(creationdate);
            } catch (ParseException e) {
                // The message names the property, the workspace oid and the raw value that could
                // not be parsed.
                throw new CommandLineException (MessageFormat.format (syncMessages.getString("Sync.UnexpectedPropertyFormat_Exception"),
                        "DAV:creationdate", wspID, creationdateStr), e);
            }
        }
    }

    private void checkLibraryDependecies() {
        try {
            // Catching Throwable also turns a NoClassDefFoundError or similar linkage error into
            // the same library-missing message.
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
        } catch (Throwable t) {
            throw new CommandLineException (MessageFormat.format(syncMessages.getString("Sync.LibraryMissing_Exception"), "derby.jar"));
        }
    }

    /**
     * Returns "0" if the transaction never ran or the command returned early.
     */
    public String getSyncedToIsn() {
        return Integer.toString (syncedToIsn);
    }

    /**
     * Null until runCommand finishes successfully.
     */
    public String getSyncedToTime() {
        return syncedToTime;
    }


    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("sync", Sync.class);

        commandSpec.setShortDescription (syncMessages.getString("Sync.CommandShortDescription"));

        commandSpec.addOption(new BooleanOptionSpec("verbose",
                "v",
                false,
                syncMessages.getString("Sync.Verbose_OptionDescription")));

        commandSpec.addOption(new BooleanOptionSpec("progress",
                "p",
                false,
                MessageFormat.format(syncMessages.getString("Sync.Progress_OptionDescription"), "100", "10")));


        // Fills the description template with the pattern, its parts, an example timestamp, that
        // timestamp spelled out, and the line separator.
        commandSpec.addOption(new StringOptionSpec("toTime",
                "tt",
                false,
                MessageFormat.format(syncMessages.getString("Sync.ToTime_OptionDescription"),
                        "UTC",
                        "yyyyMMddHHmmss",
                        "yyyy", "MM", "dd", "hh", "mm", "ss",
                        "20070621135055",
                        "21 " + syncMessages.getString("Sync.June") + " 2007 13:50:55",
                        System.getProperty("line.separator"))));


        // Both positional arguments are required and are bound in this order: resource, then
        // mountPointName.
        commandSpec.addArgument(new ArgumentSpec("resource",
                true,
                syncMessages.getString("Sync.Resource_ArgumentDescription")));

        commandSpec.addArgument(new ArgumentSpec("mountPointName",
                true,
                syncMessages.getString("Sync.MountPointName_ArgumentDescription")));

        commandSpec.addExample(new ExampleSpec (syncMessages.getString("Sync.SyncedDirectory_ExampleTitle"),
                "sync -v /ws/dir/wsp/dir myMountPoint",
                MessageFormat.format(syncMessages.getString("Sync.SyncedDirectory_ExampleDescription"),
                        "/ws/dir/wsp/dir", "myMountPoint", "verbose")));

        commandSpec.addExample(new ExampleSpec (syncMessages.getString("Sync.SyncedWorkspaceToTimestamp_ExampleTitle"),
                "sync -p -tt 20070207140000 /ws/dir/wsp/ myMountPoint",
                MessageFormat.format(syncMessages.getString("Sync.SyncedWorkspaceToTimestamp_ExampleDescription"),
                        "/ws/dir/wsp/dir", "20070207140000", "myMountPoint", "100")));

        // Declares the two results so callers can read them through getSyncedToIsn and
        // getSyncedToTime.
        commandSpec.updatesVariable ("syncedToIsn");
        commandSpec.updatesVariable ("syncedToTime");

        return commandSpec;
    }



}
