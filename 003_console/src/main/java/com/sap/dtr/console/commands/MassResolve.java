/*
 * Resolves every open collision of one collision type in a workspace, in favour of either the
 * active or the colliding versions, by sending DeltaV requests inside a single activity.
 * runCommand first makes sure an activity exists, creating one when none was given. It then runs a
 * collision report, and the report's multistatus result is kept in res, where getVersionPath and
 * the resolution loops read it. PredSucc collisions are resolved by discarding one version per
 * report entry; Name collisions either mark inactive VCRs as deleted or delete active VCRs from
 * checked-out parent collections. Entries skipped for manual handling are gathered for the
 * conflicts variable, and the activity can be checked in at the end.
 */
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
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.options.ActivityOptionSpec;
import com.sap.dtr.console.commands.options.CollisionTypeOptionSpec;
import com.sap.dtr.console.commands.service.Checkouter;
import com.sap.dtr.console.commands.values.ActivityValue;
import com.sap.dtr.console.deltav.CheckoutRequest;
import com.sap.dtr.console.deltav.CollisionReportParameters;
import com.sap.dtr.console.deltav.CollisionReportRequest;
import com.sap.dtr.console.deltav.ConflictResponse;
import com.sap.dtr.console.deltav.DeleteRequest;
import com.sap.dtr.console.deltav.DiscardRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.NoContentResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.model.ECollisionState;
import com.sap.dtr.console.model.ECollisionType;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;

/**
 * This command is add to console to perform a mass resolution of collisions for
 * a specified workspace. For a given collision type either all colliding or all
 * active versions in the given workspace are accepted. In the moment we support
 * pred-succ as well as name collisions.
 */
public class MassResolve extends JDavCommand {

    private static Messages massResolveMessages = new Messages("com.sap.dtr.console.commands.massresolvemessages");
    private Path workspace;
    private boolean active;
    private boolean colliding;
    private boolean checkin;
    /**
     * The activity that records all changes; it stays null until setActivity assigns it or
     * runCommand creates one.
     */
    private Path activity = null;
    private ECollisionType type;
    private IResource[] res; // holds result of the collision report
    private Resource workingResource = null; // hold the resource we have
                                                // checked out

    /** List of unresolved multiple vid based colliding versions **/
    private StringBuffer unresolvedConflicts = new StringBuffer();

    public void setWorkspace(String workspace) {
        this.workspace = new Path(workspace);
    }

    /**
     * The parsed type is checked in runCommand, where any value other than PREDSUCC or NAME ends
     * the command with a CommandLineException.
     */
    public void setColltype(String value) {
        type = ECollisionType.parse(value);
    }

    /**
     * The colliding and active flags exclude each other, and runCommand requires exactly one of
     * them to be set; colliding also selects the discard message and which version path is
     * discarded.
     */
    public void setColliding(boolean colliding) {
        this.colliding = colliding;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCheckin(boolean checkin) {
        this.checkin = checkin;
    }

    public void setActivity(Path activity) {
        this.activity = activity;
    }

    /**
     * Returns the activity path, which runCommand fills in when none was given; if activity is
     * still null, toString throws a NullPointerException.
     */
    public String getAct() {
        return activity.toString();
    }

    /**
     * Returns the paths of the skipped PredSucc entries joined by commas, or an empty string when
     * no entry was skipped.
     */
    public String getConflicts() {
        return unresolvedConflicts.toString();
    }

    /**
     * Sends a discard request for version in the given workspace and activity; vcrPath is used
     * only in the message. Which success text is printed depends on the colliding field, not on
     * the arguments.
     */
    protected void discardVersion(final Path version, Path workspace, Path target, Path activity, final Path vcrPath)
            throws IOException, ResponseParsingException {
        DiscardRequest discard = new DiscardRequest(getSession(), version, workspace, target, activity, false);

        discard.execute(new FailOnAllResponsesAdapter() {

            public void process_204_NoContent(NoContentResponse response) {
                if (colliding) // accepting colliding version means discarding
                                // active
                {
                    writer.println(MessageFormat.format(
                            massResolveMessages.getString("MassResolve.DiscardActiveVersion"), // NOI18N
                            vcrPath.toString()));

                } else // accepting active version means discarding colliding
                {
                    writer.println(MessageFormat.format(
                            massResolveMessages.getString("MassResolve.DiscardCollidingVersion"), // NOI18N
                            vcrPath.toString()));
                }
            }

            // A 409 answer prints the version and the server's precondition, and the callback
            // returns without throwing.
            public void process_409_Conflict(ConflictResponse response) {
                writer.println(MessageFormat.format(massResolveMessages.getString("MassResolve.DiscardFailed"),
                        version, response.getPrecondition()));
            }

        });
    }

    /**
     * Deletes resourcePath, and vcrPath appears only in the message; the fixed
     * deleted-active-version text fits because only the Name collision branch that accepts
     * colliding versions calls this method.
     */
    protected void delete(Path resourcePath, final Path vcrPath) throws IOException, ResponseParsingException {
        DeleteRequest delete = new DeleteRequest(getSession(), resourcePath);

        delete.execute(new FailOnAllResponsesAdapter() {
            public void process_200_Ok(OkResponse response) {
                writer.println(MessageFormat.format(massResolveMessages.getString("MassResolve.DeletedActiveVersion"),
                        vcrPath.toString()));
            }
        });
    }

    /**
     * Reads the active or colliding version href of report entry i, so res must already be filled
     * by the collision report and i must lie within its length.
     */
    private Path getVersionPath(int i, boolean activeVersion) {

        if (activeVersion)
            return res[i].getProperty(PropertyName.XCM_active_version).getValueAsPath();
        else
            return res[i].getProperty(PropertyName.XCM_colliding_version).getValueAsPath();
    }

    /*
     * Creates an activity with the given name in its parent collection and
     * remembers its path.
     */
    private void createActivity(String activityName) throws IOException {
        // get parent collection

        Path activityPath = new Path(new ActivityValue(activityName).getFullPath());
        // The parent collection is fetched with an empty property list only to get a resource that
        // can create the activity; the stored path comes from the created resource, while the
        // message prints the locally computed path.
        IResource actCollection = Resource.fetchResource(getSession(),
                activityPath.getParent(), new PropertyNamesList());
        activity = actCollection.createActivity(activityName).getPath();
        writer.println(MessageFormat.format(massResolveMessages.getString("MassResolve.CreatedActivity"),
                activityPath.toString()));
    }

    protected void runCommand() throws IOException, ResponseParsingException {
        if (activity == null) {
            // Without -activity, a new activity named act_mr_ plus a unique suffix is created, so
            // that all requests below share one activity.
            String activityName = "act_mr_" + getUniqueSuffix();

            createActivity(activityName);
            writer.println();
        }

        // The report is limited to open collisions in this one workspace.
        CollisionReportParameters params = new CollisionReportParameters();
        params.addWorkspace(workspace);
        params.setCollisionState(ECollisionState.OPEN.getName());

        // Only PredSucc and Name are accepted; any other type throws before the collision report
        // is run.
        if (type.equals(ECollisionType.PREDSUCC))
                                                        {
            params.setCollisionType(ECollisionType.PREDSUCC.toString());
        } else if (type.equals(ECollisionType.NAME)) {
            params.setCollisionType(ECollisionType.NAME.toString());
        } else {
            throw new CommandLineException(
                    MessageFormat.format(
                            // NOI18N
                            massResolveMessages.getString("MassResolve.ValueNotAllowed_Exception"),
                            type, "colltype", "PredSucc,Name"));
        }

        // Next thing to do is to create the list of versions we want to resolve
        PropertyNamesList props = new PropertyNamesList();
        // These four properties supply getVersionPath, the VCR path used by both branches and the
        // inactive VCR path read by the Name branch.
        props.add(PropertyName.XCM_active_version);
        props.add(PropertyName.XCM_colliding_version);
        props.add(PropertyName.XCM_vcr);
        props.add(PropertyName.XCM_inactive_vcr);

        CollisionReportRequest collRep = new CollisionReportRequest(getSession(), params, props);

        // Only a 207 multistatus assigns res, and it does so through the field because the
        // anonymous adapter cannot assign a local variable.
        collRep.execute(new FailOnAllResponsesAdapter() {
            public void process_207_MultiStatus(MultiStatusResponse response) {
                res = response.getResources();
            }
        });

        // Setting both flags, or neither, ends the command with a CommandLineException.
        if (active && colliding)
            throw new CommandLineException(massResolveMessages
                    .getString("MassResolve.ActiveAndCollidingCannotBeUsedTogether_Exception"));
        if (!active && !colliding)
            throw new CommandLineException(massResolveMessages
                    .getString("MassResolve.ActiveOrCollidingHasToBeSpecified_Exception"));

        if (type.equals(ECollisionType.PREDSUCC)) {

            for (int i = 0; i < res.length; i++) {
                // get the corresponding VCR
                Path vcrPath = res[i].getProperty(PropertyName.XCM_vcr).getValueAsPath();

                // When colliding versions are accepted, an entry whose active version is deleted
                // (XCM_deleted equal to t in any case) while the colliding version is not gets a
                // lookup for a VCR at the workspace path plus the active version's path. If that
                // VCR exists, the entry is skipped and three manual commands are suggested.
                if (colliding) {
                    PropertyNamesList pnl = new PropertyNamesList();
                    pnl.add(PropertyName.XCM_deleted);
                    pnl.add(PropertyName.XCM_path);

                    IResource activeVersion = Resource.fetchResource(getSession(),
                            getVersionPath(i, true), pnl);
                    IResource collidingVersion = Resource.fetchResource(getSession(),
                            getVersionPath(i, false), pnl);

                    if (activeVersion.getProperty(PropertyName.XCM_deleted).getValueAsString()
                            .equalsIgnoreCase("t")
                            && !collidingVersion.getProperty(PropertyName.XCM_deleted)
                                    .getValueAsString().equalsIgnoreCase("t")) {
                        // get active vcr
                        IResource activeVcr = Resource.fetchResource(
                                getSession(),
                                new Path(workspace.toString()
                                        + activeVersion.getProperty(PropertyName.XCM_path)
                                                .getValueAsString()), new PropertyNamesList());

                        if (activeVcr != null) {
                            writer.println(MessageFormat.format(
                                    // NOI18N
                                    massResolveMessages.getString("MassResolve.SkippingCollisionResolution"),
                                    res[i].getPath(), "delete -cip " + activeVcr.getPath().toString(),
                                    "discard -active -cip " + res[i].getPath(), "discard -col -cip "
                                            + res[i].getPath()));

                            // Skipped paths are joined by commas; for example, two skipped entries
                            // p1 and p2 give p1,p2.
                            if (unresolvedConflicts.length() != 0)
                                unresolvedConflicts.append(",");
                            unresolvedConflicts.append(res[i].getPath());

                            continue;
                        }
                    }
                }

                // Trace: with -colliding the first argument is the active version and the target
                // is the colliding version, so the active version is discarded; with -active the
                // two roles swap and the colliding version is discarded.
                discardVersion(getVersionPath(i, colliding), workspace, getVersionPath(i, active),
                        activity, vcrPath);

            }
        } else if (type.equals(ECollisionType.NAME)) {
            if (active) // name + active: delete all inactive vcrs because the
                        // active version is taken over
            {
                for (int i = 0; i < res.length; i++) {

                    Path inactiveVcrPath = res[i].getProperty(PropertyName.XCM_inactive_vcr)
                            .getValueAsPath();
                    // Each inactive VCR is checked out into the activity, and its working resource
                    // is then marked deleted by setting XCM_deleted to T, rather than being
                    // removed with a delete request.
                    Resource ret = new Checkouter(getSession()).checkout(inactiveVcrPath, activity,
                            false);

                    // The returned working resource is fetched again so that the property can be
                    // set on an IResource.
                    IResource r = Resource.fetchResource(getSession(), ret.getPath(),
                            new PropertyNamesList());

                    r.setProperty(PropertyName.XCM_deleted, "T");
                    writer.println(MessageFormat.format(
                            // NOI18N
                            massResolveMessages.getString("MassResolve.DeleteInactiveVcr"),
                            inactiveVcrPath.toString()));
                }
            } else // name + colliding: delete the active VCR of each item in
                   // its checked out parent collection
            {
                // Maps each parent collection path to its working resource, so entries that share
                // a parent check it out only once; for example, three VCRs under one collection
                // give one checkout and three deletes.
                HashMap workingResourceCache = new HashMap();

                for (int i = 0; i < res.length; i++) {
                    final Path activeVcrPath = res[i].getProperty(PropertyName.XCM_vcr)
                            .getValueAsPath();

                    // workingResource is a field because the checkout callback below has to assign
                    // it.
                    workingResource = (Resource) workingResourceCache.get(activeVcrPath.getParent());
                    if (workingResource == null) {

                        CheckoutRequest checkedOut = new CheckoutRequest(getSession(),
                                activeVcrPath.getParent(), activity, false);

                        checkedOut.execute(new FailOnAllResponsesAdapter() {
                            public void process_200_Ok(OkResponse response) {
                                // retrieve name of checked out wr
                                Href wrHref = new Href(response.getHeaders().get("location").value());
                                workingResource = new Resource(wrHref.getPath(), getSession());

                                writer.println(MessageFormat.format(
                                        massResolveMessages.getString("MassResolve.CheckedOut"),
                                        activeVcrPath, workingResource));
                            }
                        });
                        workingResourceCache.put(activeVcrPath.getParent(), workingResource);
                    }

                    // The active VCR is deleted from the checked-out parent's working resource,
                    // addressed by the VCR's own name.
                    delete(workingResource.getPath().append(activeVcrPath.getName()), activeVcrPath);
                }
            }
        }

        // check in the activity if requested
        if (checkin) {
            // With -checkin, the activity is checked in after all entries are handled, whether it
            // was given or created.
            IResource act = Resource.fetchResource(getSession(), activity, new PropertyNamesList());

            act.checkin();
            writer.println(MessageFormat.format(massResolveMessages.getString("MassResolve.CheckedIn"),
                    act.getPath().toString()));
        }

    }

    public static ICommandLineSpec getCommandLineSpec() {

        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("massResolve", "mr",
                MassResolve.class);

        commandSpec.setShortDescription(massResolveMessages.getString("MassResolve.CommandShortDescription"));
        commandSpec.setDescription(massResolveMessages.getString("MassResolve.CommandDescription"));

        // Options
        commandSpec.addOption(new CollisionTypeOptionSpec(true, massResolveMessages
                .getString("MassResolve.CollisionType_OptionDescription")));
        commandSpec.addOption(new BooleanOptionSpec("active", "act", false,
                massResolveMessages.getString("MassResolve.Active_Description")));
        commandSpec.addOption(new BooleanOptionSpec("colliding", "col", false,
                massResolveMessages.getString("MassResolve.Colliding_Description")));
        commandSpec.addOption(new BooleanOptionSpec("checkin", "ci", false,
                massResolveMessages.getString("MassResolve.Checkin_OptionDescription")));

        commandSpec.addOption(new ActivityOptionSpec(false, massResolveMessages
                .getString("MassResolve.Activity_OptionDescription")));

        // Arguments
        commandSpec.addArgument(new ArgumentSpec("workspace", true,
                massResolveMessages.getString("MassResolve.Workspace_ArgumentDescription")));

        // Var defs

        commandSpec.updatesVariable("act");
        // Declares the act and conflicts variables, whose names match the getAct and getConflicts
        // getters.
        commandSpec.updatesVariable("conflicts");

        commandSpec
                .addExample(new ExampleSpec(
                        // NOI18N
                        MessageFormat
                                .format(
                                        massResolveMessages
                                                .getString("MassResolve.ResolvePredSuccCollisionByAcceptingActiveVersion_ExampleTitle"),
                                        "PredSucc"),
                        "mr -type PredSucc -act -ci /ws/dir/wsp",
                        MessageFormat
                                .format(
                                        massResolveMessages
                                                .getString("MassResolve.ResolvePredSuccCollisionByAcceptingActiveVersion_ExampleDescription"),
                                        "PredSucc", "/ws/dir/wsp", "-ci")));

        commandSpec
                .addExample(new ExampleSpec(
                // NOI18N
                        massResolveMessages
                                .getString("MassResolve.ResolveNameCollisionByAcceptingCollidingVersion_ExampleTitle"),
                        "mr -type Name -col -a /act/myActivity /ws/dir/wsp",
                        MessageFormat
                                .format(
                                        massResolveMessages
                                                .getString("MassResolve.ResolveNameCollisionByAcceptingCollidingVersion_ExampleDescription"),
                                        "/ws/dir/wsp", "/act/myActivity")));

        return commandSpec;
    }
}
