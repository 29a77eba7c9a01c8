/*
 * Copies a workspace's integration history from the current session's repository into a workspace
 * in another session's repository, then optionally copies its version-set groups. runCommand
 * creates or reuses the target workspace, sets it to "restricted" unless dates are skipped, and
 * calls replicateIntegrations and then replicateVersionSetGroups. It reopens the workspace at the
 * end. Integrations are sorted by ISN and replayed one by one: activities and propagation lists go
 * through an export/import round trip, and baselines go through BaselinePropagator. Each is then
 * integrated with the source timestamp and creator. The ISN cut-off in replicateIntegrations sets
 * toDate, which the later group pass reads, so the two passes must run in that order.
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
import com.sap.dtr.console.IResource;
import com.sap.dtr.console.Property;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.DateUtil;
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.service.BaselinePropagator;
import com.sap.dtr.console.commands.service.Exporter;
import com.sap.dtr.console.commands.service.Importer;
import com.sap.dtr.console.commands.service.Propfinder;
import com.sap.dtr.console.deltav.ConflictResponse;
import com.sap.dtr.console.deltav.DeleteRequest;
import com.sap.dtr.console.deltav.ExpandPropertyReportRequest;
import com.sap.dtr.console.deltav.IntegrateRequest;
import com.sap.dtr.console.deltav.IntegrationReportRequest;
import com.sap.dtr.console.deltav.MkVsGroupRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.NoContentResponse;
import com.sap.dtr.console.deltav.NotFoundResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.PopulateVsGroupRequest;
import com.sap.dtr.console.deltav.PropfindRequest;
import com.sap.dtr.console.deltav.ProppatchRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.deltav.Session;
import com.sap.dtr.console.deltav.SessionManager;
import com.sap.dtr.console.deltav.VsGroupReportParameters;
import com.sap.dtr.console.deltav.VsGroupReportRequest;
import com.sap.dtr.console.io.UnexpectedEndOfStreamException;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Settings are filled by the setters, whose names match the option and argument names in
 * getCommandLineSpec; runCommand then reads them.
 */
public class Replicate extends JDavCommand {
    /**
     * Message bundle shared by every output line and exception text of this command, including the
     * nested group replicator.
     */
    private static Messages replicateMessages = new Messages("com.sap.dtr.console.commands.replicatemessages");

    /**
     * When true, an existing target workspace, target objects that are already present and group
     * name clashes are accepted, so an interrupted run can be continued.
     */
    protected boolean resume;
    protected String sourceWorkspace;
    protected String targetSessionID;
    protected String targetWorkspace;
    /**
     * Zero selects the Importer constructor without a segment size; any other value is passed to
     * Importer and BaselinePropagator.
     */
    protected int maxSegmentSize;
    protected File tempDir;
    protected boolean keepExports;
    protected boolean noDates = false;
    protected boolean noGroups = false;
    protected boolean openGroups = false;
    /**
     * -1 means no ISN limit; otherwise replicateIntegrations stops at the first integration whose
     * ISN is greater than this.
     */
    private int toIsn = -1;

    /**
     * Stays null unless the ISN limit stops replication; it then holds that first skipped
     * integration's lastmodified time, and groups modified after it are not replicated.
     */
    private Date toDate = null;
    /**
     * HTTP date formatter used to parse lastmodified values when computing toDate and filtering
     * groups.
     */
    private DateFormat df = DateUtil.createHttpDateFormatter();

    /**
     * ISNs whose integrations are skipped; empty by default, so nothing is excluded unless
     * setExcludeIsn is called.
     */
    private ArrayList<Integer> excludeIsnArray = new ArrayList<Integer>();

    /**
     * Filled by the integration report callback and sorted by ISN before the replay loop reads it.
     */
    private Resource[] integrations;
    private Resource[] sourceGroups;
    /**
     * Keyed by group path in the target repository; a source group is matched to the target group
     * with the identical path.
     */
    private Map /* Path -> Resource */ targetGroups;
    /**
     * Written by the response callbacks in resourceExists and read right after the request
     * finishes.
     */
    private boolean result;

    public void setResume(final boolean resume) {
        this.resume = resume;
    }

    /**
     * Accepts an existing directory or creates the path; an existing non-directory file is
     * rejected with an exception.
     */
    public void setTempDir(final String tempDirPath) {
        tempDir = new File(tempDirPath);
        if (tempDir.exists()) {
            if (!tempDir.isDirectory()) {
                throw new RuntimeException(MessageFormat.format(replicateMessages.getString("Replicate.InvalidTempDirectory_Exception"), new Object[] { tempDir.getAbsolutePath(), "tempDir" }));
            }
        } else {
            tempDir.mkdirs();
        }
    }

    public void setKeepExports(final boolean keepExports) {
        this.keepExports = keepExports;
    }

    public void setNoDates(final boolean noDates) {
        this.noDates = noDates;
    }

    public void setNoGroups(final boolean noGroups) {
        this.noGroups = noGroups;
    }

    public void setOpenGroups(final boolean openGroups) {
        this.openGroups = openGroups;
    }

    public void setSourceWorkspace(final String sourceWorkspace) {
        this.sourceWorkspace = sourceWorkspace;
    }

    public void setTargetSessionID(final String targetSessionID) {
        this.targetSessionID = targetSessionID;
    }

    public void setTargetWorkspace(final String targetWorkspace) {
        this.targetWorkspace = targetWorkspace;
    }

    public void setMaxSegmentSize(final int maxSegmentSize) {
        this.maxSegmentSize = maxSegmentSize;
    }

    /**
     * Throws NumberFormatException for non-numeric input; the value -1 has the same effect as not
     * setting the option.
     */
    public void setToIsn(final String toIsn) {
        this.toIsn = Integer.parseInt(toIsn);
    }

    public void setExcludeIsn(final String excludeIsnString) {
        excludeIsnArray = excludeIsnStringToArray(excludeIsnString);
    }

    /**
     * Parses a comma-separated list of single ISNs and inclusive ranges, e.g. "3, 7-9" gives [3,
     * 7, 8, 9]. Non-numeric parts throw NumberFormatException.
     */
    private ArrayList<Integer> excludeIsnStringToArray(final String excludeIsnString) {
        final ArrayList<Integer> intArray = new ArrayList<Integer>();
        final String[] tmp = excludeIsnString.split(",");
        for (int i = 0; i < tmp.length; i++) {
            final String[] tmp2 = tmp[i].split("-");
            // String.split drops trailing empty strings, so "12-" also yields one piece; the
            // indexOf check below keeps such half-open ranges from being read as the single value
            // 12.
            if (tmp2.length == 1) {
                if (tmp2[0].trim().length() > 0) {
                    if (tmp[i].indexOf("-") < 0) {
                        intArray.add(Integer.valueOf(Integer.parseInt(tmp2[0].trim())));
                    }
                }
            } else {
                // Pieces with more than one dash, or with an empty start such as "-5", are
                // ignored.
                if (tmp2.length == 2) {
                    if (tmp2[0].trim().length() > 0) {
                        if (tmp2[1].trim().length() > 0) {
                            // Inclusive range; when the start is greater than the end, e.g. "9-7",
                            // the loop adds nothing.
                            for (int j = Integer.parseInt(tmp2[0].trim()); j <= Integer.parseInt(tmp2[1].trim()); j++) {
                                intArray.add(Integer.valueOf(j));
                            }
                        }
                    }
                }
            }
        }
        intArray.trimToSize();
        return intArray;
    }

    /**
     * Order matters: the target must exist before it is restricted, integrations must run before
     * groups because they set toDate, and the workspace is reopened only after both passes.
     */
    public void runCommand() throws ResponseParsingException, IOException {
        try {
            // Checks with a depth-0 PROPFIND in the current session; the path is resolved against
            // the session directory only for the error message.
            if (!resourceExists(new Path(sourceWorkspace)))
                throw new ResourceNotFoundException(resolveSessionRelativePath(sourceWorkspace));

            // The second argument is the message used when no usable session exists for the given
            // ID.
            Session targetSession = SessionManager.getInstance().getCheckedSession(targetSessionID, replicateMessages.getString("Replicate.CannotAccessReplicationTarget"));

            Path targetWorkspacePath = targetSession.createAbsolutePath(new Path(targetWorkspace));

            // An existing target workspace is only allowed with resume; otherwise a fresh one is
            // made through console commands in the target session.
            if (resourceExists(targetSession, targetWorkspacePath)) {
                if (!resume)
                    throw new ResourceAlreadyExistsException(targetSession, targetSession.getDirectory().append(targetWorkspace));
            } else {
                // Changes into the parent directory (the -c flag is passed to cd), creates the
                // workspace with mw, and then runs "cd -" to return to the previous directory.
                application.runCommand(targetSession, "cd -c " + targetWorkspacePath.getParent().toString());
                application.runCommand(targetSession, "mw " + targetWorkspacePath);
                application.runCommand(targetSession, "cd -");
            }

            // Restricting the workspace while integrations are replayed is paired with
            // openWorkspace at the end; with noDates neither state change is made.
            if (!noDates) {
                restrictWorkspace(targetSession, targetWorkspacePath);
            }

            // Falls back to the JVM temp directory when no tempDir option was given.
            if (tempDir == null) {
                tempDir = new File(System.getProperty("java.io.tmpdir"));
            }

            writer.println(MessageFormat.format(replicateMessages.getString("Replicate.ReplicationIntegrationsOf"), new Object[] { resolveSessionRelativePath(sourceWorkspace) }));
            replicateIntegrations(targetSession, targetWorkspacePath);

            // With noGroups only integrations are copied; the nested replicate call in
            // replicateBaseline uses this flag.
            if (!noGroups) {
                writer.println(MessageFormat.format(replicateMessages.getString("Replicate.ReplicatingVersionSetGroupsOf"), new Object[] { resolveSessionRelativePath(sourceWorkspace) }));
                replicateVersionSetGroups(targetSession, targetWorkspacePath);
            }

            if (!noDates) {
                writer.println(MessageFormat.format(replicateMessages.getString("Replicate.OpeningWorkspace"), new Object[] { resolveSessionRelativePath(targetWorkspace) }));
                openWorkspace(targetSession, targetWorkspacePath);
            }
            writer.println(MessageFormat.format(replicateMessages.getString("Replicate.ReplicationFinished"), new Object[] { getSession().getID() + ":" + resolveSessionRelativePath(sourceWorkspace), targetSessionID + ":" + resolveSessionRelativePath(targetWorkspace) }));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches all integrations of the source workspace, replays them in ISN order into the target
     * workspace and stops at the ISN limit if one is set.
     */
    protected void replicateIntegrations(final Session targetSession, final Path targetWorkspacePath) throws IOException, ParseException, ResponseParsingException {
        // Requests just the properties used below: source version set, ISN, lastmodified, creator
        // and integration options.
        IntegrationReportRequest integrationReport = new IntegrationReportRequest(getSession(), new Path(sourceWorkspace), new PropertyNamesList().add(PropertyName.XCM_source_vset).add(PropertyName.XCM_isn).add(PropertyName.DAV_getlastmodified).add(PropertyName.DAV_creator_displayname).add(PropertyName.XCM_integration_options));
        integrationReport.execute(new FailOnAllResponsesAdapter() {
            public void process_207_MultiStatus(final MultiStatusResponse response) {
                Replicate.this.integrations = response.getResources();
                // The report order is not relied on; sorting here fixes the replay order before
                // the loop reads the array.
                Replicate.this.sortIntegrationsByISN();
                Replicate.this.writer.println(MessageFormat.format(Replicate.replicateMessages.getString("Replicate.FoundIntegrationsInSourceWorkspace"), new Object[] { new Integer(Replicate.this.integrations.length) }));
            }
        });

        Propfinder sourcePf = new Propfinder(getSession());
        Propfinder targetPf = new Propfinder(targetSession);
        // The target workspace's resource ID is compared below with the workspace of each source
        // propagation list.
        String targetWorkspaceID = targetPf.propfind(targetWorkspacePath, PropertyName.XCM_resourceid);
        // Counts only excluded ISNs; it is subtracted from i + 1 in the progress line, so 10
        // integrations with 2 exclusions read "8 of 10, 2 skipped" at the end.
        int skipped = 0;
        for (int i = 0; i < integrations.length; i++) {
            // Runs before the ISN limit check, so toDate may be taken from a timestamp this call
            // has just swapped in.
            fixIntegrationTimeStamps(integrations, i);
            Resource integration = integrations[i];
            int isn = Integer.valueOf(integration.getProperty(PropertyName.XCM_isn).getValueAsString()).intValue();
            // Integrations are sorted, so once one ISN passes the limit every later one does too
            // and the loop can stop.
            if (toIsn != -1)
                if (isn > toIsn) {
                    // The stored time is later compared with group lastmodified times in
                    // replicateVersionSetGroups.
                    toDate = df.parse(integration.getProperty(PropertyName.DAV_getlastmodified).getValueAsString());
                    writer.println(MessageFormat.format(replicateMessages.getString("Replicate.StoppingReplicationAtIsn"), new Object[] { new Integer(toIsn) }));
                    break;
                }

            if (excludeIsnArray.contains(new Integer(isn))) {
                writer.println(MessageFormat.format(replicateMessages.getString("Replicate.SkippingExcludedIsnFromReplication"), new Object[] { new Integer(isn) }));
                skipped++;
            } else {
                // Loads the integrated version set by the first href of its source-vset property,
                // reading only its type and its workspace.
                IResource sourceVS = Resource.fetchResource(getSession(), ((Href[]) integration.getProperty(PropertyName.XCM_source_vset).getValue())[0].getPath(), new PropertyNamesList().add(PropertyName.XCM_resource_type).add(PropertyName.DAV_workspace));
                String sourceVSType = sourceVS.getXcmType().getValueAsString();
                // A propagation list whose own workspace has the same resource ID as the target
                // workspace is skipped; this skip does not increase skipped and prints no progress
                // line.
                if (sourceVSType.equals("PROPAGATION_LIST") && targetWorkspaceID.equals(sourcePf.propfind(sourceVS.getProperty(PropertyName.DAV_workspace).getValueAsPath(), PropertyName.XCM_resourceid))) {
                    writer.println(MessageFormat.format(replicateMessages.getString("Replicate.SkippingPropagationListWithHistoricStateOfTargetWorkspace"), new Object[] { sourceVS.getPath() }));
                } else {
                    // Any type other than PROPAGATION_LIST, ACTIVITY or BASELINE aborts the whole
                    // replication with an exception.
                    if (sourceVSType.equals("PROPAGATION_LIST") || sourceVSType.equals("ACTIVITY"))
                        replicateActivityOrPropagationList(targetSession, targetWorkspacePath, sourceVS, integration);
                    else if (sourceVSType.equals("BASELINE")) {
                        replicateBaseline(targetSession, targetWorkspacePath, sourceVS, integration);
                    } else
                        throw new CommandLineException(MessageFormat.format(replicateMessages.getString("Replicate.UnsupportedSourceVersionSetType_Exception"), new Object[] { sourceVSType, sourceVS.getPath().toString() }));
                    writer.println(MessageFormat.format(replicateMessages.getString("Replicate.ReplicatedIntegrations"), new Object[] { new Integer(i + 1 - skipped), new Integer(integrations.length), new Integer(skipped) }));
                }
            }
        }
    }

    /**
     * Compares integration i with integration i + 1 only and, if i is later, swaps their
     * lastmodified properties on the fetched resources. Example: times 30, 10, 20 become 10, 30,
     * 20 at i = 0 and 10, 20, 30 at i = 1.
     */
    private void fixIntegrationTimeStamps(final Resource[] integrations, final int i) throws ParseException {
        // Skipped when dates are not replicated, and for the last integration, which has no
        // successor.
        if (!noDates && integrations.length > i + 1) {
            Resource integration = integrations[i];
            Resource succIntegration = integrations[i + 1];
            Property integrationTimeProperty = integration.getProperty(PropertyName.DAV_getlastmodified);
            Property succIntegrationTimeProperty = succIntegration.getProperty(PropertyName.DAV_getlastmodified);
            String integrationTimeString = (String) integrationTimeProperty.getValue();
            String succIntegrationTimeString = (String) succIntegrationTimeProperty.getValue();
            DateFormat df = DateUtil.createHttpDateFormatter();
            Date integrationTime = df.parse(integrationTimeString);
            Date succIntegrationTime = df.parse(succIntegrationTimeString);
            // Equal times are left alone; only a strictly later time triggers the swap.
            if (integrationTime.compareTo(succIntegrationTime) > 0) {
                integration.cacheProperty(succIntegrationTimeProperty);
                succIntegration.cacheProperty(integrationTimeProperty);
            }
        }
    }

    /**
     * Copies the version set to the target under the same path unless it is already there, then
     * integrates it in every case, so a resumed run still integrates objects copied earlier.
     */
    private void replicateActivityOrPropagationList(final Session targetSession, final Path targetWorkspacePath, IResource sourceVS, IResource integration) throws ResponseParsingException, UnexpectedEndOfStreamException, IOException, ParseException {
        if (!resourceExists(targetSession, sourceVS.getPath())) {
            // The export file is named after the version set's path, so each version set gets its
            // own file in tempDir.
            File tempExportFile = new File(tempDir, sourceVS.getPath().toName());
            Exporter exporter = new Exporter(getSession(), writer, sourceVS.getPath(), false, null, null, tempExportFile);
            exporter.export();
            Importer importer;
            if (maxSegmentSize == 0)
                importer = new Importer(targetSession, writer, tempExportFile);
            else
                importer = new Importer(targetSession, writer, tempExportFile, maxSegmentSize);
            importer.doImport();
            // With keepExports the file stays in tempDir after the import.
            if ((!keepExports) && tempExportFile.exists()) {
                tempExportFile.delete();
            }
        } else {
            writer.println(MessageFormat.format(replicateMessages.getString("Replicate.SkippingBecauseAlreadyPresent"), new Object[] { sourceVS.getPath(), targetSessionID }));
        }

        integrate(targetSession, targetWorkspacePath, sourceVS, integration);
    }

    /**
     * Integrates the given version set into the target workspace with the source integration's
     * timestamp and on behalf of its creator, so the target history keeps both.
     */
    private void integrate(final Session targetSession, final Path targetWorkspacePath, IResource sourceVS, IResource integration) throws ParseException, ResponseParsingException, IOException {
        String sourceIntegrationTimeString = (String) integration.getProperty(PropertyName.DAV_getlastmodified).getValue();
        DateFormat df = DateUtil.createHttpDateFormatter();
        final Date sourceIntegrationTime = df.parse(sourceIntegrationTimeString);
        String creator = (String) integration.getProperty(PropertyName.DAV_creator_displayname).getValue();

        String sourceIntegrateOptions = integration.getProperty(PropertyName.XCM_integration_options).getValueAsString();
        // An integration recorded with the force-integrate option is replayed in "integrate" mode,
        // all others in "keep" mode; with noDates no timestamp is sent.
        IntegrateRequest integrateRequest = new IntegrateRequest(targetSession, sourceVS.getPath(), targetWorkspacePath, sourceIntegrateOptions.startsWith("<x:force-integrate>") ? "integrate" : "keep", noDates ? null : sourceIntegrationTime);
        // The request is sent as the original creator instead of the console user.
        integrateRequest.setOnBehalfOf(creator);
        integrateRequest.execute(new FailOnAllResponsesAdapter() {
            public void process_204_NoContent(final NoContentResponse response) {
                message();
            }

            public void process_207_MultiStatus(final MultiStatusResponse response) {
                message();
            }

            private void message() {
                writer.println(MessageFormat.format(replicateMessages.getString("Replicate.IntegratedIntoSettingTimestamp"), new Object[] { sourceVS.getPath(), targetSessionID + ":" + resolveSessionRelativePath(targetWorkspace), df.format(sourceIntegrationTime) }));
            }
        });
    }

    /**
     * Copies a baseline through BaselinePropagator, then integrates the target copy.
     */
    private void replicateBaseline(final Session targetSession, final Path targetWorkspacePath, IResource sourceVS, IResource integration) throws ResponseParsingException, UnexpectedEndOfStreamException, IOException, ParseException {
        BaselinePropagator baselinePropagator = new BaselinePropagator(sourceVS.getPath(), getSession(), targetSession, maxSegmentSize, keepExports, tempDir, writer);
        // A null result means the baseline was not created directly and its content must come from
        // the proxy workspace instead.
        IResource baselineInTarget = baselinePropagator.propagate();
        if (null != baselineInTarget) {
            integrate(targetSession, targetWorkspacePath, baselineInTarget, integration);
        } else {
            IResource proxyWorkspace = baselinePropagator.getProxyWorksapce();
            // Runs this command recursively with short options resume, noGroups and noDates,
            // copying the proxy workspace's integrations into the same target workspace.
            application.runCommand(targetSession, "replicate -r -ng -nd " + proxyWorkspace.getPath().toString() + " " + targetSession.getID() + " " + targetWorkspacePath.toString());
        }
    }

    /**
     * Carries one source group into the target in steps: createOpenGroup first, then
     * populateGroup, updateState and, when groups stay open, updateBaseVersionSet.
     */
    class VSGroupReplicator {

        private Resource sourceGroup;
        private Resource targetGroup;
        private Property type, externalState, state, displayName;
        private final Session targetDtrSession;
        /**
         * Set only when MKVSGROUP answers 200; populateGroup then treats the target as having no
         * elements.
         */
        boolean groupCreated = false;
        /**
         * Set when the fetched target group is not closed; every later step is skipped for a
         * closed target group.
         */
        boolean targetModifiable = false;

        VSGroupReplicator(Resource sourceGroup, Resource targetGroup, Session targetDtrSession) {
            this.sourceGroup = sourceGroup;
            this.targetGroup = targetGroup;
            this.targetDtrSession = targetDtrSession;
            init();
        }

        /**
         * Caches the source values that are copied later; type, external state and group state
         * must have been read with status 200, but the display name is not checked.
         */
        private void init() {
            type = sourceGroup.getProperty(PropertyName.XCM_group_type);
            externalState = sourceGroup.getProperty(PropertyName.XCM_external_state);
            state = sourceGroup.getProperty(PropertyName.XCM_group_state);
            displayName = sourceGroup.getProperty(PropertyName.DAV_displayname);
            Property[] properties = { type, externalState, state };
            for (int i = 0; i < properties.length; i++) {
                if (!properties[i].getDeltaVStatus().is_200_OK())
                    throw new CommandLineException(MessageFormat.format(replicateMessages.getString("Replicate.CouldNotFindPropertyForVersionSetGroup_Exception"), new Object[] { properties[i].getName().qName(), sourceGroup.getPath(), properties[i].getDeltaVStatus() }));
            }
        }

        /**
         * Maps each element's href path to the path of the group-element resource that holds it,
         * so target entries can be deleted by that resource path.
         */
        private Map/* <Path,Path> element path -> groupElement */getElement2GroupElementMap(Resource group) {
            Map/* <Path,Path> */ret = new HashMap();
            Property elSet = group.getProperty(PropertyName.XCM_element_set);
            // Returns an empty map if the element set was not delivered or not expanded.
            if (elSet.getDeltaVStatus().is_200_OK() && elSet instanceof ExpandedProperty) {
                final Resource[] els = ((ExpandedProperty) elSet).getValueAsResources();
                for (int i = 0; i < els.length; i++) {
                    Property xcmElement = els[i].getProperty(PropertyName.XCM_element);
                    if (xcmElement.getDeltaVStatus().is_200_OK()) {
                        ret.put(xcmElement.getValueAsHrefs()[0].getPath(), els[i].getPath());
                    }
                }
            }
            return ret;
        }

        /**
         * Ensures a target group exists at the source group's path, reloads it and returns whether
         * this call created it.
         */
        boolean createOpenGroup(final Path targetWorkspacePath) throws IOException {
            // A new group is made with state "open" so it can still be populated; its real state
            // is set later by updateState.
            if (targetGroup == null) {
                MkVsGroupRequest mkVsGroupRequest = new MkVsGroupRequest(targetDtrSession, sourceGroup.getPath(), type.getValueAsString(), externalState.getValueAsString(), "open", displayName.getValueAsString(), targetWorkspacePath, null);
                mkVsGroupRequest.execute(new FailOnAllResponsesAdapter() {
                    public void process_200_Ok(final OkResponse response) {
                        groupCreated = true;
                    }

                    // A name clash means the group already exists; with resume it is accepted and
                    // reloaded below.
                    public void process_409_Conflict(final ConflictResponse response) {
                        if (!resume)
                            throw new CommandLineException(MessageFormat.format(replicateMessages.getString("Replicate.CouldNotCreateVersionSetGroup_NameClash_Exception"), new Object[] { sourceGroup.getPath(), targetSessionID, "resume" }));
                    }
                });
            }
            PropertyNamesList groupPropNames = new PropertyNamesList().add(PropertyName.XCM_group_state).add(PropertyName.XCM_group_type).add(PropertyName.XCM_external_state).add(PropertyName.DAV_displayname).add(PropertyName.DAV_getlastmodified).add(PropertyName.XCM_base_versionset).addExpanded(PropertyName.XCM_element_set, new PropertyNamesList().add(PropertyName.XCM_element));

            // Depth-0 report on the group itself, with the element set expanded the same way as in
            // the group reports.
            ExpandPropertyReportRequest expandProperty = new ExpandPropertyReportRequest(targetDtrSession, sourceGroup.getPath(), "0", groupPropNames);
            expandProperty.execute(new FailOnAllResponsesAdapter() {
                public void process_207_MultiStatus(final MultiStatusResponse response) {
                    targetGroup = response.getResources()[0];
                }
            });
            // Any state other than exactly "closed", including an absent one, leaves the target
            // group modifiable.
            if (!"closed".equals(targetGroup.getProperty(PropertyName.XCM_group_state).getValueAsString()))
                targetModifiable = true;
            return groupCreated;
        }

        /**
         * Makes the target group's element set match the source: removes extra elements and adds
         * missing ones.
         */
        void populateGroup() throws IOException {
            if (targetModifiable) {
                // A group created in this run is treated as empty without reading it.
                Map/* <Path,Path> */ targetElements = groupCreated ? new HashMap() : getElement2GroupElementMap(targetGroup);
                Map/* <Path,Path> */ sourceElements = getElement2GroupElementMap(sourceGroup);
                // Equal key sets mean nothing to change, so no delete or populate requests are
                // sent.
                if (!targetElements.keySet().equals(sourceElements.keySet())) { // only populate when the element sets differ
                    // Target elements missing from the source are deleted by their group-element
                    // path; shared ones are removed from the source map so only new elements
                    // remain.
                    for (Iterator it = targetElements.keySet().iterator(); it.hasNext();) {
                        Path aktPath = (Path) it.next();
                        if (sourceElements.get(aktPath) == null) {
                            DeleteRequest delete = new DeleteRequest(targetDtrSession, (Path) targetElements.get(aktPath));
                            delete.execute(new FailOnAllResponsesAdapter() {
                                public void process_200_Ok(final OkResponse response) {
                                }
                            });
                        } else {
                            sourceElements.remove(aktPath);
                        }
                    }
                    // Copies the remaining keys into an array for the populate request; the
                    // counter advances with the iterator.
                    Path[] elementPaths = new Path[sourceElements.size()];
                    int i = 0;
                    for (Iterator it = sourceElements.keySet().iterator(); it.hasNext(); i++) {
                        elementPaths[i] = (Path) it.next();
                    }

                    // Adds only the elements missing in the target. Example: source {a, b, c},
                    // target {b, d} deletes d and populates a and c.
                    PopulateVsGroupRequest populateVsGroupRequest = new PopulateVsGroupRequest(targetDtrSession, sourceGroup.getPath(), elementPaths);
                    populateVsGroupRequest.execute(new FailOnAllResponsesAdapter() {
                        public void process_200_Ok(final OkResponse response) {
                        }
                    });
                }
            }
        }

        /**
         * Copies each differing group property onto the target group, then refreshes it so later
         * steps see current values.
         */
        void updateState() throws IOException {
            if (targetModifiable) {
                if (!type.getValueAsString().equals(targetGroup.getProperty(PropertyName.XCM_group_type).getValueAsString())) {
                    targetGroup.setProperty(PropertyName.XCM_group_type, type.getValueAsString());
                }
                if (!state.getValueAsString().equals(targetGroup.getProperty(PropertyName.XCM_group_state).getValueAsString())) {
                    targetGroup.setProperty(PropertyName.XCM_group_state, state.getValueAsString());
                }
                if (!externalState.getValueAsString().equals(targetGroup.getProperty(PropertyName.XCM_external_state).getValueAsString())) {
                    targetGroup.setProperty(PropertyName.XCM_external_state, externalState.getValueAsString());
                }
                if (!displayName.getValueAsString().equals(targetGroup.getProperty(PropertyName.DAV_displayname).getValueAsString())) {
                    targetGroup.setProperty(PropertyName.DAV_displayname, displayName.getValueAsString());
                }
            }
            // Runs even for a closed target group, reloading its properties.
            targetGroup.refresh();
        }

        /**
         * Points the target group's base version set at the given href if it differs; used only
         * when open groups are replicated.
         */
        void updateBaseVersionSet(Href baseVersionSet) throws IOException {
            if (targetModifiable) {
                // Compares hrefs but writes the path as a string.
                if (!baseVersionSet.equals(targetGroup.getProperty(PropertyName.XCM_base_versionset).getValueAsHref())) {
                    targetGroup.setProperty(PropertyName.XCM_base_versionset, baseVersionSet.getPath().toString());
                    targetGroup.refresh();
                }
            }
        }
    }

    /**
     * Reads groups from both workspaces, creates the selected ones in the target and then updates
     * each of them. All groups are created before any is populated.
     */
    private void replicateVersionSetGroups(final Session targetSession, final Path targetWorkspacePath) throws IOException, ResponseParsingException, ParseException {
        // Same property set as in createOpenGroup, so source and target group resources carry
        // comparable values.
        PropertyNamesList groupPropNames = new PropertyNamesList().add(PropertyName.XCM_group_state).add(PropertyName.XCM_group_type).add(PropertyName.XCM_external_state).add(PropertyName.DAV_displayname).add(PropertyName.DAV_getlastmodified).add(PropertyName.XCM_base_versionset).addExpanded(PropertyName.XCM_element_set, new PropertyNamesList().add(PropertyName.XCM_element));

        VsGroupReportParameters params = new VsGroupReportParameters();
        params.addWorkspace(new Path(sourceWorkspace));
        VsGroupReportRequest vsGroupReportRequest = new VsGroupReportRequest(getSession(), params, groupPropNames);
        // Source groups come from the current session and are kept in report order.
        vsGroupReportRequest.execute(new FailOnAllResponsesAdapter() {
            public void process_207_MultiStatus(final MultiStatusResponse response) {
                sourceGroups = response.getResources();
                writer.println(MessageFormat.format(replicateMessages.getString("Replicate.FoundVersionSetGroupsInSourceWorkspace"), new Object[] { new Integer(sourceGroups.length) }));
            }
        });

        params = new VsGroupReportParameters();
        params.addWorkspace(new Path(targetWorkspace));
        vsGroupReportRequest = new VsGroupReportRequest(targetSession, params, groupPropNames);
        // Target groups are read from the target workspace path in the target session.
        vsGroupReportRequest.execute(new FailOnAllResponsesAdapter() {
            public void process_207_MultiStatus(final MultiStatusResponse response) {
                targetGroups = response.getPath2ResourceMap();
                writer.println(MessageFormat.format(replicateMessages.getString("Replicate.FoundVersionSetGroupsInTargetWorkspace"), new Object[] { new Integer(targetGroups.size()) }));
            }
        });

        // Keeps only the groups selected in the first pass, for the second pass.
        List/* <VSGroupReplicator> */ replicators = new LinkedList();
        for (int i = 0; i < sourceGroups.length; i++) {
            String groupState = sourceGroups[i].getProperty(PropertyName.XCM_group_state).getValueAsString();
            // Without openGroups only groups whose state is "closed" (in any case) are copied.
            if (openGroups || "closed".equalsIgnoreCase(groupState)) {
                Date lastModified = df.parse(sourceGroups[i].getProperty(PropertyName.DAV_getlastmodified).getValueAsString());
                // With an ISN limit, groups last modified after toDate are left out; a group
                // modified exactly at toDate is kept.
                if (toDate == null || !toDate.before(lastModified)) {
                    // The target group is looked up by the source group's path; null makes
                    // createOpenGroup create it.
                    VSGroupReplicator vsGroupReplicator = new VSGroupReplicator(sourceGroups[i], (Resource) targetGroups.get(sourceGroups[i].getPath()), targetSession);
                    vsGroupReplicator.createOpenGroup(targetWorkspacePath);
                    replicators.add(vsGroupReplicator);
                    writer.println(MessageFormat.format(replicateMessages.getString("Replicate.CreatedVersionSetGroup"), new Object[] { new Integer(i + 1), new Integer(sourceGroups.length) }));
                }
            }
        }

        // i counts processed replicators, but the progress line divides by the number of source
        // groups, so with filtered groups it ends below the total.
        int i = 1;
        for (Iterator it = replicators.iterator(); it.hasNext(); i++) {
            VSGroupReplicator vsGroupReplicator = (VSGroupReplicator) it.next();
            vsGroupReplicator.populateGroup();
            vsGroupReplicator.updateState();
            // Open groups get the target workspace as base version set.
            if (openGroups)
                vsGroupReplicator.updateBaseVersionSet(new Href(targetWorkspacePath));
            writer.println(MessageFormat.format(replicateMessages.getString("Replicate.ReplicatedVersionSetGroup"), new Object[] { new Integer(i), new Integer(sourceGroups.length) }));
        }
    }

    /**
     * Sets the target workspace to "restricted" while integrations are replayed; openWorkspace
     * later sets it back to "open".
     */
    private void restrictWorkspace(Session session, Path workspace) throws IOException, ResponseParsingException {
        setVersionSetState(session, workspace, "restricted");
    }

    private void openWorkspace(Session session, Path workspace) throws IOException, ResponseParsingException {
        setVersionSetState(session, workspace, "open");
    }

    /**
     * Sends a PROPPATCH for the version-set-state property and prints the result.
     */
    private void setVersionSetState(final Session session, final Path workspace, final String state) throws IOException, ResponseParsingException {
        Map propertySettings = new HashMap();
        propertySettings.put(PropertyName.XCM_version_set_state, state);

        new ProppatchRequest(session, workspace, propertySettings, null).execute(new FailOnAllResponsesAdapter() {
            // A 207 reply carries a per-property status; a non-200 status for the state property
            // aborts with an exception.
            public void process_207_MultiStatus(final MultiStatusResponse response) {
                Resource[] resources = response.getResources();
                Property p = resources[0].getProperty(PropertyName.XCM_version_set_state);
                if (p.getDeltaVStatus().is_200_OK())
                    writer.println(MessageFormat.format(replicateMessages.getString("Replicate.SetWorkspaceState"), new Object[] { session.getID() + ":" + resolveSessionRelativePath(workspace.toString()), state }));
                else
                    throw new CommandLineException(MessageFormat.format(replicateMessages.getString("Replicate.FailedToSetWorkspaceState_Exception"), new Object[] { session.getID() + ":" + resolveSessionRelativePath(workspace.toString()), state }));
            }

            // A plain 200 reply counts as success without checking the property.
            public void process_200_Ok(final OkResponse response) {
                writer.println(MessageFormat.format(replicateMessages.getString("Replicate.SetWorkspaceState"), new Object[] { session.getID() + ":" + resolveSessionRelativePath(workspace.toString()), state }));
            }
        });
    }

    /**
     * Sorts integrations by numeric ISN, so "10" comes after "9", which a string comparison would
     * not do.
     */
    private void sortIntegrationsByISN() {
        Arrays.sort(integrations, new Comparator() {
            public int compare(final Object first, final Object second) {
                Resource i1 = (Resource) first;
                Resource i2 = (Resource) second;
                // A missing or non-numeric ISN throws NumberFormatException out of the sort.
                int isn1 = Integer.parseInt((String) i1.getProperty(PropertyName.XCM_isn).getValue());
                int isn2 = Integer.parseInt((String) i2.getProperty(PropertyName.XCM_isn).getValue());
                if (isn1 < isn2)
                    return -1;
                if (isn1 > isn2)
                    return 1;
                return 0;
            }
        });
    }

    /**
     * Checks existence in the current session.
     */
    private boolean resourceExists(Path path) throws IOException, ResponseParsingException {
        return resourceExists(getSession(), path);
    }

    /**
     * Depth-0 PROPFIND asking only for the display name; a 207 reply counts as existing and a 404
     * as missing, other statuses go to the adapter's defaults.
     */
    private boolean resourceExists(Session session, Path path) throws IOException, ResponseParsingException {
        PropfindRequest propfindRequest = new PropfindRequest(session, path, "0", new PropertyNamesList().add(PropertyName.DAV_displayname));
        propfindRequest.execute(new FailOnAllResponsesAdapter() {
            public void process_207_MultiStatus(final MultiStatusResponse response) {
                result = true;
            }

            public void process_404_NotFound(final NotFoundResponse response) {
                result = false;
            }
        });
        // Returns the value the callback just stored in the shared result field.
        return result;
    }

    /**
     * Declares the replicate command's syntax: optional flags and strings with short aliases,
     * three required arguments and three examples.
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("replicate", Replicate.class);
        commandSpec.setShortDescription(replicateMessages.getString("Replicate.CommandShortDescription"));
        // The short aliases r, ng and nd are the ones used by the nested replicate call in
        // replicateBaseline.
        commandSpec.addOption(new BooleanOptionSpec("resume", "r", false, replicateMessages.getString("Replicate.Resume_OptionDescription")));
        commandSpec.addOption(new StringOptionSpec("maxSegmentSize", "s", false, replicateMessages.getString("Replicate.MaxSegmentSize_OptionDescription")));
        commandSpec.addOption(new StringOptionSpec("tempDir", "d", false, replicateMessages.getString("Replicate.TempDir_OptionDescription")));
        commandSpec.addOption(new BooleanOptionSpec("keepExports", "k", false, replicateMessages.getString("Replicate.KeepExports_OptionDescription")));
        commandSpec.addOption(new BooleanOptionSpec("noGroups", "ng", false, replicateMessages.getString("Replicate.NoGroups_OptionDescription")));
        commandSpec.addOption(new BooleanOptionSpec("openGroups", "og", false, replicateMessages.getString("Replicate.OpenGroups_OptionDescription")));
        commandSpec.addOption(new BooleanOptionSpec("noDates", "nd", false, replicateMessages.getString("Replicate.NoDates_OptionDescription")));
        commandSpec.addOption(new StringOptionSpec("toIsn", "to", false, replicateMessages.getString("Replicate.ToIsn_OptionDescription")));
        commandSpec.addOption(new StringOptionSpec("excludeIsn", "x", false, replicateMessages.getString("Replicate.ExcludeIsn_OptionDescription")));
        // Argument order is source workspace, target session ID, target workspace, matching the
        // nested call in replicateBaseline.
        commandSpec.addArgument(new ArgumentSpec("sourceWorkspace", true, replicateMessages.getString("Replicate.SourceWorkspace_ArgumentDescription")));
        commandSpec.addArgument(new ArgumentSpec("targetSessionID", true, replicateMessages.getString("Replicate.TargetSessionID_ArgumentDescription")));
        commandSpec.addArgument(new ArgumentSpec("targetWorkspace", true, replicateMessages.getString("Replicate.TargetWorkspace_ArgumentDescription")));
        // Each example pairs a title, a literal command line and a description formatted with the
        // example's paths and session ID.
        commandSpec.addExample(new ExampleSpec(replicateMessages.getString("Replicate.ReplicateWorkspace_ExampleTitle"), "replicate /ws/dir/wsp dtr2 /ws/dir/wsp2", MessageFormat.format(replicateMessages.getString("Replicate.ReplicateWorkspace_ExampleDescription"), new Object[] { "/ws/dir/wsp", "/ws/dir/wsp2", "dtr2" })));
        commandSpec.addExample(new ExampleSpec(replicateMessages.getString("Replicate.ReplicateWorkspaceWithSegmentedImport_ExampleTitle"), "replicate -s 4096 -d c:/temp/export -k /ws/dir/wsp dtr2 /ws/dir/wsp2/", MessageFormat.format(replicateMessages.getString("Replicate.ReplicateWorkspaceWithSegmentedImport_ExampleDescription"), new Object[] { "/ws/dir/wsp", "/ws/dir/wsp2", "dtr2", "4096", "c:/temp/export" })));
        commandSpec.addExample(new ExampleSpec(replicateMessages.getString("Replicate.ReplicateTrack_ExampleTitle"), "replicate /ws/TRACK1/SC1/dev/inactive targetID /ws/TRACK1/SC1/dev/inactive" + "\n" + "replicate /ws/TRACK1/SC1/dev/active targetID /ws/TRACK1/SC1/dev/active" + "\n" + "replicate /ws/TRACK1/SC1/cons/inactive targetID /ws/TRACK1/SC1/cons/inactive" + "\n" + "replicate /ws/TRACK1/SC1/cons/active targetID /ws/TRACK1/SC1/cons/active" + "\n" + "replicate /ws/TRACK1/SC2/dev/inactive targetID /ws/TRACK1/SC2/dev/inactive" + "\n" + "replicate /ws/TRACK1/SC2/dev/active targetID /ws/TRACK1/SC2/dev/active" + "\n" + "replicate /ws/TRACK1/SC2/cons/inactive targetID /ws/TRACK1/SC2/cons/inactive" + "\n" + "replicate /ws/TRACK1/SC2/cons/active targetID /ws/TRACK1/SC2/cons/active" + "\n", MessageFormat.format(replicateMessages.getString("Replicate.ReplicateTrack_ExampleDescription"), new Object[] { "/ws/TRACK1", "targetID", "dev/inactive", "dev/active", "cons/inactive", "cons/active" })));
        return commandSpec;
    }

}
