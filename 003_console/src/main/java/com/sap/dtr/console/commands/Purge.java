/*
 * Purges one integration from a workspace: it opens a new activity and checks out every file or
 * fusion resource that the integration touched, basing each on its state at the preceding
 * integration. runCommand checks the options, creates the activity and calls getVersionsToPurge,
 * which asks for an integration report by version set or by ISN isn+1. It then runs
 * checkOutForPurge for each version, which finds the earlier state through getReplacementVersion
 * and checks it out through checkoutVersion. With autoCheckin it checks the activity in, hands any
 * conflicts to resolveConflicts and checks in a second time. The isn field is shared:
 * getVersionsToPurge rewrites it when a version set is given, so the replacement path must be
 * built after that call.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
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
import com.sap.dtr.console.basis.Href;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.values.ActivityValue;
import com.sap.dtr.console.deltav.CheckinCollisionResponseParser;
import com.sap.dtr.console.deltav.CheckinRequest;
import com.sap.dtr.console.deltav.CheckoutRequest;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.IntegrationReportRequest;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.model.CheckinConflict;
import com.sap.dtr.console.model.ECollisionType;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Console command named "purge" (short form "pu"); the command-line framework fills the fields
 * through the setters and then calls runCommand.
 */
public class Purge extends JDavCommand {

    /**
     * Message bundle for every text this command prints and for the option descriptions in
     * getCommandLineSpec.
     */
    private static Messages purgeMessages = new Messages("com.sap.dtr.console.commands.purgemessages");

    // Command Line Options
    private String workspace;
    /**
     * ISN of the integration whose state is kept; the integration purged is isn + 1, and 0 means
     * the option was not given.
     */
    private int isn;
    /**
     * Path of a version set to purge, used instead of isn.
     */
    private String versionSet;
    /**
     * When true, resolveConflicts still links a conflict whose workspace version is not among the
     * purged versions.
     */
    private boolean force;
    /**
     * When true, the activity is checked in at the end instead of being left open.
     */
    private boolean autoCheckin;
    private String activityNamePrefix;
    private String activityComment;

    public void setVersionSet(String versionSet) {
        this.versionSet = versionSet;
    }

    public void setAutoCheckin(boolean autoCheckin) {
        this.autoCheckin = autoCheckin;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public void setIsn(int isn) {
        this.isn = isn;
    }

    public void setWorkspace(String workspace) {
        this.workspace = workspace;
    }

    public void setActivityNamePrefix(String activityNamePrefix) {
        this.activityNamePrefix= activityNamePrefix;
    }

    public void setActivityComment(String activityComment) {
        this.activityComment = activityComment;
    }

    /**
     * Runs the whole purge; each failed precondition prints a message and returns, except a
     * missing workspace, which throws.
     */
    protected void runCommand() throws Exception {

      // Fetched with its history path and oid, because the replacement path and the VCR paths of
      // deleted resources are built from them.
      IResource ws = getWorkspace();
      if (ws == null) {
        throw new ResourceNotFoundException(resolveSessionRelativePath(workspace));
      }

      if (!ws.isWorkspace()) {
          writer.println(MessageFormat.format(purgeMessages.getString("Purge.NotAWorkspace"),
                         new Object[]{ws.getPath()}));
          return;
      }

      // Root of the workspace's integration history; the per-ISN snapshots are read below it.
      Path wsHistory = ws.getProperty(PropertyName.XCM_workspace_history).getValueAsPath();

      // Exactly one of isn and versionSet may be given; giving both stops here before any activity
      // is created.
      if (isn > 0 && versionSet != null) {
          writer.println(MessageFormat.format(purgeMessages.getString("Purge.IsnOrVersionSetNeedToBeSpecified"),
                         new Object[]{"isn", "versionSet"}));
          return;
      }
      // Giving neither option also stops here.
      if (isn == 0 && versionSet == null) {
          writer.println(MessageFormat.format(purgeMessages.getString("Purge.IsnAndVersionSetCannotBeSpecifiedBoth"),
                         new Object[]{"isn", "versionSet"}));
          return;
      }

      PurgeVersion[] versionsToPurge = null;
      IResource vsResource = null;
      // A version set is checked for existence before the activity is created, so a bad path
      // leaves nothing behind.
      if (versionSet != null) {
        vsResource = new Resource(new Path(versionSet), getSession());
        if (!vsResource.exists()) {
          writer.println(MessageFormat.format(purgeMessages.getString("Purge.VersionNotFound"),
                         new Object[]{versionSet}));
          return;
        }
      }

      // The timestamp keeps the activity name unique across repeated runs by the same user, e.g.
      // "forpurge_alice_1700000000000", or "fix_forpurge_alice_1700000000000" with prefix "fix".
      String actName =
             "forpurge_" + getSession().getUser() + "_" + System.currentTimeMillis();
      if (activityNamePrefix != null) {
        actName = activityNamePrefix + "_" + actName;
      }
      IResource activity = createActivity(actName);
      writer.println(MessageFormat.format(purgeMessages.getString("Purge.CreatedActivity"),
                                          new Object[]{activity.getPath()}));
      if (activityComment != null) {
        activity.setProperty(PropertyName.DAV_comment, activityComment);
      }

      writer.print(purgeMessages.getString("Purge.FetchingVersionsToBePurged"));

      // Passes isn + 1 as the integration to purge; with a version set that argument is ignored
      // and isn is rewritten from the report.
      versionsToPurge = getVersionsToPurge(vsResource, isn + 1);
      writer.println(purgeMessages.getString("Purge.Ok"));

      // Must follow getVersionsToPurge so that it sees the rewritten isn, e.g. isn 41 gives
      // <history>/byintegration/all/41 while integration 42 is purged.
      Path purgeReplacementIntegration = wsHistory.append("byintegration/all/" + isn);

      writer.println(purgeMessages.getString("Purge.CheckingOutVersions"));
      writer.incrIndent();
      // Every purged version gets one checkout in the same activity.
      for (int i = 0; i < versionsToPurge.length; i++) {
         checkOutForPurge(versionsToPurge[i], activity, ws, purgeReplacementIntegration);
      }
      writer.decrIndent();

      // Without autoCheckin, control falls through to the final message and the activity stays
      // open for manual check-in.
      if (autoCheckin) {
        CheckinConflict[] conflicts = checkin(activity);
        // A null or empty array means the first check-in succeeded with no collisions.
        if (conflicts != null && conflicts.length > 0) {

          boolean unresolvedConflicts = false;
          writer.println(purgeMessages.getString("Purge.DetectingAndResolvingConflicts"));
          writer.incrIndent();
          unresolvedConflicts = resolveConflicts(conflicts, versionsToPurge);
          writer.decrIndent();
          // The activity is checked in again only when every conflict was resolved; otherwise the
          // final message reports the open activity.
          if (!unresolvedConflicts) {
            writer.println(MessageFormat.format(purgeMessages.getString("Purge.CheckingInActivity"),
                                                new Object[]{activity.getPath()}));

            // The second check-in runs after resolveConflicts has changed predecessor sets, so new
            // conflicts are only reported, not resolved again.
            conflicts = checkin(activity);
            if (conflicts != null && conflicts.length > 0) {
                writer.println(MessageFormat.format(purgeMessages.getString("Purge.CheckinResultedInConflicts"),
                                                    new Object[]{activity.getPath()}));
            } else {
              writer.println(MessageFormat.format(purgeMessages.getString("Purge.CheckedInActivity"),
                                                  new Object[]{activity.getPath()}));
            }
            return;

          }

        } else {
          writer.println(MessageFormat.format(purgeMessages.getString("Purge.CheckedInActivity"),
                                              new Object[]{activity.getPath()}));
          return;
        }
      }

      // Reached when autoCheckin is off or some conflict needs manual work.
      writer.println(MessageFormat.format(purgeMessages.getString("Purge.OpenActivityContainsTheContentOfTheVersionsThatShouldBeRestored"),
                                          new Object[]{activity.getPath()}));
  }

  /**
   * Returns true if any conflict is left unresolved; it resolves the others by setting the
   * conflicting version's predecessor set to the workspace version.
   */
  private boolean resolveConflicts(CheckinConflict[] conflicts, PurgeVersion[] purgeVersions) throws Exception {
    boolean unresolvedConflicts = false;
    // Keys the purged versions by version path so each conflict's workspace version can be matched
    // to them; this depends on Path equality between report paths and conflict hrefs.
    Map purgeMap = new HashMap();
    for (int i = 0; i < purgeVersions.length; i++) {
      purgeMap.put(purgeVersions[i].getPath(), purgeVersions[i]);
    }
    for (int i = 0; i < conflicts.length; i++) {
      // Name collisions are never resolved automatically; they only mark the result unresolved.
      if (conflicts[i].getCollisionType() == ECollisionType.NAME) {
        writer.println(MessageFormat.format(purgeMessages.getString("Purge.DetectedNameConflict_ManualResolutionRequired"),
                                            new Object[]{conflicts[i].getVcr().getPath()}));
        unresolvedConflicts = true;
      } else {
        // The workspace version in conflict decides whether the collision was caused by this
        // purge.
        Path wsVersion = conflicts[i].getWorkspaceVersion().getPath();
        PurgeVersion pVersion = (PurgeVersion)purgeMap.get(wsVersion);
        // Not found means the workspace already has a later version than the one being purged; the
        // warning is printed even when force is set.
        if (pVersion == null) {
          writer.println(MessageFormat.format(purgeMessages.getString("Purge.VersionBeingPurgedHasSuccessorsInWorkspace"),
                                              new Object[]{conflicts[i].getVcr().getPath()}));
        }
        // Purged versions are always linked; other versions are linked only with force.
        if (pVersion != null || force) {
          Resource conflictingVersion = new Resource(conflicts[i].getConflictingVersion().getPath(),
                                                     getSession());
          // Makes the workspace version the sole predecessor of the conflicting version, which
          // lets the next check-in proceed for that resource.
          conflictingVersion.setProperty(PropertyName.DAV_predecessor_set,
                                         new Href[]{conflicts[i].getWorkspaceVersion()});
        } else {
          unresolvedConflicts = true;
        }
      }
    }
    return unresolvedConflicts;
  }

  /**
   * Fetches the workspace named on the command line with the two properties runCommand and
   * checkOutForPurge read from it.
   */
  private IResource getWorkspace() throws Exception {
    return Resource.fetchResource(getSession(),
                                  new Path(workspace),
                                  new PropertyNamesList()
                                  .add(PropertyName.XCM_workspace_history)
                                  .add(PropertyName.XCM_oid));
  }

  /**
   * Asks for one integration report, either by version set path or by ISN unwantedISN. It turns
   * the version set of that integration into PurgeVersion entries for files and fusion resources
   * only.
   */
  private PurgeVersion[] getVersionsToPurge(IResource vsResource, int unwantedISN) throws Exception {
    Path workspacePath = new Path(workspace);
    // Nested expansion: integration -> source version set -> its versions, each with the fields
    // that PurgeVersion and the file/fusion filter need.
    PropertyNamesList props =
            new PropertyNamesList()
            .add(PropertyName.XCM_isn)
            .addExpanded(PropertyName.XCM_source_vset,
                         new PropertyNamesList()
                         .addExpanded(PropertyName.XCM_version_set,
                                      new PropertyNamesList()
                                      .add(PropertyName.XCM_path)
                                      .add(PropertyName.XCM_oid)
                                      .add(PropertyName.XCM_deleted)
                                      .add(PropertyName.XCM_sequence_number)
                                      .add(PropertyName.DAV_resourcetype)
                                      .add(PropertyName.XCM_is_fusion)));

    IntegrationReportRequest integrationReport = null;
    // A version set takes precedence; the ISN form is used only when no version set resource was
    // passed.
    if (vsResource != null) {
      integrationReport = new IntegrationReportRequest(getSession(),
                                                       workspacePath,
                                                       props,
                                                       new Path[]{vsResource.getPath()});
    } else {
      integrationReport = new IntegrationReportRequest(getSession(),
                                                       workspacePath,
                                                       props,
                                                       new int[]{unwantedISN});
    }

    final List integrations = new LinkedList();
    // Each multistatus response contributes only its first resource.
    integrationReport.execute(
        new FailOnAllResponsesAdapter() {
            public void process_207_MultiStatus(MultiStatusResponse response) {
                integrations.add(response.getResources()[0]);
            }
        });

    // Only the first integration is used; if no 207 response arrived, get(0) throws
    // IndexOutOfBoundsException.
    Resource integration = (Resource)integrations.get(0);
    if (vsResource != null) {
      // Stores the ISN before the version set's integration, so runCommand then builds the same
      // replacement path as with the isn option.
      isn = Integer.parseInt(integration.getProperty(PropertyName.XCM_isn).getValueAsString()) - 1;
    }

    List purgeVers = new LinkedList();
    Property vsProp = integration.getProperty(PropertyName.XCM_source_vset);
    // Properties that were not returned expanded are skipped, which yields an empty array.
    if (vsProp instanceof ExpandedProperty) {
      Resource sourceVSet = ((ExpandedProperty)vsProp).getValueAsResources()[0];
      Property vSet = sourceVSet.getProperty(PropertyName.XCM_version_set);
      if (vSet instanceof ExpandedProperty) {
        Resource[] versions = ((ExpandedProperty)vSet).getValueAsResources();
        for (int i = 0; i < versions.length; i++) {
          // Fusion flag compared case-insensitively to "T".
          boolean isFusion =
                versions[i].getProperty(PropertyName.XCM_is_fusion)
                .getValueAsString().equalsIgnoreCase("T");
          // An empty resource type marks a plain file; collections are skipped unless they are
          // fusion resources.
          boolean isFile =
                versions[i].getProperty(PropertyName.DAV_resourcetype)
                .getValueAsString().equals("");
          if (isFile || isFusion) {
            String xcmPath =
                  versions[i].getProperty(PropertyName.XCM_path).getValueAsString();
            String oid =
                  versions[i].getProperty(PropertyName.XCM_oid).getValueAsString();
            boolean isDeleted =
                  versions[i].getProperty(PropertyName.XCM_deleted)
                  .getValueAsString().equalsIgnoreCase("T");
            // Throws NumberFormatException if the sequence number is not an integer.
            int seqNo =
                  Integer.parseInt(
                    versions[i].getProperty(PropertyName.XCM_sequence_number)
                    .getValueAsString());
            purgeVers.add(
              new PurgeVersion(versions[i].getPath(), xcmPath, oid, seqNo, isDeleted));
          }
        }
      }
    }
    return (PurgeVersion[])purgeVers.toArray(new PurgeVersion[purgeVers.size()]);
  }

  /**
   * Checks out the workspace's VCR for one purged version in the activity, based on its state at
   * the replacement integration, or marks it deleted if it did not exist there.
   */
  private void checkOutForPurge(PurgeVersion pVersion,
                                IResource activity,
                                IResource workspace,
                                Path replacementIntegration) throws Exception {
    IResource vcr = null;
    // A deleted resource has no path in the workspace tree, so its VCR is addressed as
    // "/vcr/<workspace oid>_<object id>".
    if (pVersion.isDeleted()) {
       Path deletedVCRPath = new Path("/vcr/" +
                     workspace.getProperty(PropertyName.XCM_oid).
                               getValueAsString() +
                     "_" + pVersion.getObjectID());
       vcr = new Resource(deletedVCRPath, getSession());
    } else {
       // The first character of the XCM path is dropped before appending it to the workspace path.
       vcr = new Resource(workspace.getPath().append(pVersion.getXcmPath().substring(1)),
                          getSession());
    }

    // A null result means the resource is not found in the snapshot of the kept integration.
    IResource replacementVersion = getReplacementVersion(pVersion, replacementIntegration);

    IResource wr = null;
    // Such a resource was added by the purged integration, so it is checked out on its own version
    // and marked deleted.
    if (replacementVersion == null) {
      wr = checkoutVersion(vcr,
                           new Resource(pVersion.getPath(), getSession()),
                           activity);
      wr.setProperty(PropertyName.XCM_deleted, "T");
      writer.incrIndent();
      writer.println(MessageFormat.format(purgeMessages.getString("Purge.DeletedResource"),
                                          new Object[]{pVersion.getXcmPath()}));
      writer.decrIndent();
    } else {
      // Otherwise the earlier content becomes the base of the working resource.
      wr = checkoutVersion(vcr, replacementVersion, activity);
      if (pVersion.isDeleted()) {
        // A resource deleted by the purged integration existed before it, so the deletion is
        // undone.
        wr.setProperty(PropertyName.XCM_deleted, "F");
        writer.incrIndent();
        writer.println(MessageFormat.format(purgeMessages.getString("Purge.RestoredDeletedResource"),
                                            new Object[]{pVersion.getXcmPath()}));
        writer.decrIndent();
      } else {
        writer.println(MessageFormat.format(purgeMessages.getString("Purge.CheckedOut"),
                                            new Object[]{pVersion.getXcmPath()}));
      }
    }
  }

  /**
   * Looks up the same XCM path under the replacement integration's history snapshot, dropping its
   * first character as in checkOutForPurge.
   */
  private IResource getReplacementVersion(PurgeVersion pVersion, Path replacementIntegration)
                                          throws Exception {
    Path replacingVersion = replacementIntegration.append(pVersion.getXcmPath().substring(1));
    PropertyNamesList props = new PropertyNamesList()
                                .add(PropertyName.XCM_oid)
                                .add(PropertyName.XCM_deleted);

    return Resource.fetchResource(getSession(), replacingVersion, props);
  }

  /**
   * Creates the activity inside the parent collection of the full path that ActivityValue derives
   * from the name, and returns a fresh Resource for the created path.
   */
  private IResource createActivity(String activityName) throws IOException {
    Path activityPath = new Path(new ActivityValue(activityName).getFullPath());
    IResource actCollection = Resource.fetchResource(getSession(),
                                                     activityPath.getParent(),
                                                     new PropertyNamesList());
    return new Resource(actCollection.createActivity(activityName).getPath(), getSession());
  }

  /**
   * Sends a checkout of vcr based on version into activity and returns the working resource named
   * by the response's location header.
   */
  private IResource checkoutVersion(IResource vcr, IResource version, IResource activity)
                                    throws Exception {

    CheckoutRequest co = new CheckoutRequest(getSession(),
                                             vcr.getPath(),
                                             version.getPath(),
                                             activity.getPath(),
                                             false);

    // Local adapter class, so the 200 handler can store its result in a field that is read after
    // execute returns.
    class MyResponseAdapter extends FailOnAllResponsesAdapter {
      Resource ret = null;

      public void process_200_Ok(OkResponse response) {
        Href workingResource = new Href(response.getHeaders().get("location").value());
        ret = new Resource(workingResource.getPath(), getSession());
      }
    };
    MyResponseAdapter ra = new MyResponseAdapter();
    co.execute(ra);
    // Stays null if no 200 response was processed.
    return ra.ret;
  }

  /**
   * Checks in the whole activity; returns the parsed collisions from a 207 response, or null when
   * the server answers 201.
   */
  private CheckinConflict[] checkin(IResource activity) throws Exception {
    final List conflicts = new LinkedList();
    CheckinRequest ci = new CheckinRequest(getSession(), activity.getPath(), true, true);
    ci.execute(
      new FailOnAllResponsesAdapter() {
         // 201 Created means a clean check-in, so nothing is recorded.
         public void process_201_Created(CreatedResponse response) {}

         public void process_207_MultiStatus(MultiStatusResponse response) {
           CheckinCollisionResponseParser processor = new CheckinCollisionResponseParser();
           processor.parse(response.getBody());
           conflicts.add(processor.getConflicts());
         }
      });

    // Only the first multistatus response's conflicts are returned.
    return conflicts.size() > 0
           ? (CheckinConflict[])conflicts.get(0)
           : null;
  }

  /**
   * Declares the command's name, options, required workspace argument and usage example for the
   * command-line framework.
   */
  public static ICommandLineSpec getCommandLineSpec() {
    SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("purge",
                                               "pu",
                                               Purge.class);
    commandSpec.setShortDescription(purgeMessages.getString("Purge.CommandShortDescription"));
    commandSpec.setDescription(purgeMessages.getString("Purge.CommandDescription"));
        commandSpec.addOption(
            new StringOptionSpec("versionSet", "vs", false,
                                 purgeMessages.getString("Purge.VersionSet_OptionDescription")));
        // The isn option has no short form.
        commandSpec.addOption(
            new StringOptionSpec("isn", false,
                                 purgeMessages.getString("Purge.Isn_OptionDescription")));
        commandSpec.addOption(
            new BooleanOptionSpec("force", "f", false,
                                  purgeMessages.getString("Purge.Force_OptionDescription")));
        commandSpec.addOption(
            new BooleanOptionSpec("autoCheckin", "ci", false,
                                  purgeMessages.getString("Purge.AutoCheckin_OptionDescription")));
        commandSpec.addOption(
            new StringOptionSpec("activityNamePrefix", "an", false,
                                 purgeMessages.getString("Purge.ActivityNamePrefix_OptionDescription")));
        commandSpec.addOption(
            new StringOptionSpec("activityComment", "ac", false,
                                 purgeMessages.getString("Purge.ActivityComment_OptionDescription")));
        // The workspace path is the one required positional argument; it fills the workspace
        // field.
        commandSpec.addArgument(new ArgumentSpec("workspace", true,
            purgeMessages.getString("Purge.Workspace_ArgumentDescription")));


    // The example purges the content of an activity given as the version set and checks in the
    // result automatically.
    commandSpec.addExample(
        new ExampleSpec(
            purgeMessages.getString("Purge.PurgeActivity_ExampleTitle"),
            "purge -vs /act/someActivityThatYouWantToPurge -ci /ws/dir/wsp",
            MessageFormat.format(
              purgeMessages.getString("Purge.PurgeActivity_ExampleDescription"),
              new Object[]{"/act/someActivityThatYouWantToPurge", "/ws/dir/wsp"})));
    return commandSpec;
  }
}
