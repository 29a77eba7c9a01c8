/*
 * Resolves a stored collision by discarding either its active version or its colliding version.
 * runCommand requires exactly one of the active and colliding flags, then fetches the collision
 * with its workspace, colliding-version and active-version properties. It picks a route from the
 * colliding version path: paths starting with "/wr/" go to resolveCheckinCollision, all others go
 * to resolveIntegrateCollision. The integrate route sends a DiscardRequest inside an activity,
 * optionally creating that activity first and checking it in afterwards. The checkin route instead
 * deletes the colliding resource or extends its predecessor set, and hands follow-up steps to
 * other console commands through application.runCommand.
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
import com.sap.dtr.console.commands.arguments.ActivityArgumentSpec;
import com.sap.dtr.console.commands.values.ActivityValue;
import com.sap.dtr.console.commands.values.CollisionValue;
import com.sap.dtr.console.deltav.DiscardRequest;
import com.sap.dtr.console.deltav.NoContentResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.namespace.PropertyName;
import com.sap.dtr.console.namespace.PropertyNamesList;

import java.io.IOException;
import java.text.MessageFormat;

public class Discard extends JDavCommand {
    
    /**
     * One message bundle shared by all instances; every user-visible text and exception message is
     * looked up from it by key.
     */
    private static Messages discardMessages = new Messages("com.sap.dtr.console.commands.discardmessages");
    
	/**
	 * Collision argument as typed; it is turned into a full path by CollisionValue in runCommand.
	 */
	private String collision = null;
	/**
	 * Optional activity name; null means none was given, and resolveIntegrateCollision may fill it
	 * with a generated name.
	 */
	private String activityName;
	/**
	 * discardColliding and discardActive are mutually exclusive, and runCommand rejects both set
	 * as well as neither set.
	 */
	boolean discardColliding = false;
	boolean discardActive = false;
	/**
	 * With cip set, the integrate route creates and later checks in its activity, and the checkin
	 * route checks in the colliding version's activity.
	 */
	boolean cip = false;
	
	public void setActivity(String activity) {
		activityName = activity;
	}
	
	public void setCollision(String collision) {
		this.collision = collision;
	}
	
	public void setColliding(boolean colliding) {
		this.discardColliding = colliding;
	}
	
	public void setActive(boolean active) {
		this.discardActive = active;
	}
	
	public void setCip(boolean cip) {
		this.cip = cip;
	}
	
	protected void runCommand() throws IOException, ResponseParsingException {
		// Exactly one direction must be chosen: "-col -active" hits the second exception, and
		// giving no flag hits the first.
		if (!discardActive && !discardColliding) {
		    throw new CommandLineException(discardMessages.getString("Discard.NeitherActiveNorCollidingOptionSpecified_Exception"));
		} else if (discardActive && discardColliding) {
		    throw new CommandLineException(discardMessages.getString("Discard.ActiveAndCollidingOptionBothSpecified_Exception"));
		}
		final Path collisionPath = new Path(new CollisionValue(collision).getFullPath());
		PropertyNamesList wantedProperties = (new PropertyNamesList())
				.add(PropertyName.DAV_workspace)
				.add(PropertyName.XCM_colliding_version)
				.add(PropertyName.XCM_active_version);
		// A null result means no resource exists at the collision path.
		IResource collisionR = Resource.fetchResource(getSession(), collisionPath, wantedProperties);
		if (collisionR == null) {
		    throw new CommandLineException(MessageFormat.format(discardMessages.getString("Discard.CollisionNotFound_Exception"), 
		            collisionPath.toString()));
		}
		// A resource without a colliding-version path is reported as not being a collision, so
		// both later branches can rely on this path being non-null.
		Path collidingVersionPath = collisionR.getProperty(PropertyName.XCM_colliding_version).getValueAsPath();
		if (collidingVersionPath == null) {
		    throw new CommandLineException(MessageFormat.format(discardMessages.getString("Discard.NotACollision_Exception"), 
		            collisionPath.toString()));
		}
	    // The "/wr/" prefix on the colliding version path selects checkin-collision handling; any
	    // other path is handled as an integrate collision.
	    if (collidingVersionPath.toString().startsWith("/wr/")) {
	        resolveCheckinCollision(collisionR);
	    } else {
	        resolveIntegrateCollision(collisionR);
	    }
	}
	
	/**
	 * Discards one version against the other through a DiscardRequest recorded in an activity.
	 * Without an activity argument, cip is mandatory and a name of the form "act_cip_" plus a
	 * unique suffix is generated.
	 */
	private void resolveIntegrateCollision(IResource collisionR) throws ResponseParsingException, IOException {
		if (activityName == null) {
			if (!cip) {
			    throw new CommandLineException(MessageFormat.format(discardMessages.getString("Discard.ActivityNeededIfNoCip_Exception"), 
			            "-cip"));
			}
			activityName = "act_cip_"+getUniqueSuffix();
		}
		// The activity name, given or generated, is expanded to its full path here; its parent is
		// the collection the activity is created in.
		final Path activityPath = new Path(new ActivityValue(activityName).getFullPath());

		if (cip) {
			// create the activity
			IResource actCollection = Resource.fetchResource(getSession(), activityPath.getParent(), new PropertyNamesList());
			actCollection.createActivity(activityName);
			writer.println(MessageFormat.format(discardMessages.getString("Discard.CreatedActivity"), 
			        activityPath.toString()));
		}
		Path workspace = collisionR.getProperty(PropertyName.DAV_workspace).getValueAsPath();
		Path version;
		Path target;
		// The chosen direction swaps the roles: with -col the colliding version is discarded
		// against the active version as target, and with -active it is the reverse.
		if (discardColliding) {
			version = collisionR.getProperty(PropertyName.XCM_colliding_version).getValueAsPath();
			target = collisionR.getProperty(PropertyName.XCM_active_version).getValueAsPath();
		} else {
			target = collisionR.getProperty(PropertyName.XCM_colliding_version).getValueAsPath();
			version = collisionR.getProperty(PropertyName.XCM_active_version).getValueAsPath();
		}
		// The final false is the undo flag, so this records a discard rather than removing one.
		final DiscardRequest discard = new DiscardRequest(getSession(), version, workspace, target, activityPath, false);
		// Only the 204 No Content handler is overridden here; it reports the discarded version and
		// its target.
		discard.execute(new FailOnAllResponsesAdapter() {
			public void process_204_NoContent(NoContentResponse response) {
			    writer.println(MessageFormat.format(discardMessages.getString("Discard.Discarded"), 
			            version.toString(), target));
			}
		});	
		// Check-in comes after the discard so that the activity already contains the discard when
		// it is checked in.
		if (cip) {
			IResource activity = Resource.fetchResource(getSession(), activityPath, new PropertyNamesList());
			activity.checkin();
			writer.println(MessageFormat.format(discardMessages.getString("Discard.CheckedIn"), 
			        activity.getPath().toString()));
		}
	}
	
	/**
	 * Resolves a checkin collision without a DiscardRequest; an explicit activity argument is
	 * rejected because any activity used is taken from the colliding version itself.
	 */
	private void resolveCheckinCollision(IResource collisionR) throws ResponseParsingException, IOException {
	    if (activityName != null) {
	        throw new CommandLineException(discardMessages.getString("Discard.ActivityCannotBeSpecifiedForResolvingCheckinCollisions_Exception"));
	    }
	    Path collidingVersionPath = collisionR.getProperty(PropertyName.XCM_colliding_version).getValueAsPath();
	    if (discardColliding) {
            // Stays null unless cip is set; it is only read under cip as well.
            Path activityPath = null;
            if (cip) {
                PropertyNamesList pnl = new PropertyNamesList();
                pnl.add(PropertyName.DAV_activity_set);
                // The activity set is read before the delete command runs, since that command
                // targets this same colliding version.
                IResource collidingVersion = Resource.fetchResource(getSession(), collidingVersionPath, pnl);
                activityPath = new Path(collidingVersion.getProperty(PropertyName.DAV_activity_set).getValueAsPath().toString());
            }
            // Deleting the colliding resource is done by running the console command text built
            // from the Discard.Delete message with the path filled in.
            application.runCommand(MessageFormat.format(discardMessages.getString("Discard.Delete"), 
                    collidingVersionPath.toString()));
            writer.println(discardMessages.getString("Discard.ResolvedCheckinCollisionByDeletingWorkingResource"));
            if (cip) {
	            application.runCommand("checkin "+activityPath.toString());
	        }
        } else {
            // Keeping the colliding version: the active version is appended to its predecessor set
            // so the two lines are joined.
            PropertyNamesList pnl = new PropertyNamesList();
            pnl.add(PropertyName.DAV_predecessor_set);
            if (cip) {
                // The activity set is only requested when cip needs it for the later checkin.
                pnl.add(PropertyName.DAV_activity_set);
            }
            IResource collidingVersion = Resource.fetchResource(getSession(), collidingVersionPath, pnl);
            Href[] predecessors = collidingVersion.getProperty(PropertyName.DAV_predecessor_set).getValueAsHrefs();
            // The copy has one extra slot; for predecessors [A, B] the result is [A, B, active
            // version].
            Href[] newPredecessors = new Href[predecessors.length+1];
            for (int i = 0; i < predecessors.length; i++) {
                newPredecessors[i] = predecessors[i];
            }
            newPredecessors[predecessors.length] = new Href(collisionR.getProperty(PropertyName.XCM_active_version).getValueAsPath());
            // The whole predecessor set is written back, not just the new entry.
            collidingVersion.setProperty(PropertyName.DAV_predecessor_set, newPredecessors);
            writer.println(discardMessages.getString("Discard.ResolvedCheckinCollisionByAddingActiveVersionAsPredecessor"));
            if (cip) {
                Path activityPath = new Path(collidingVersion.getProperty(PropertyName.DAV_activity_set).getValueAsPath().toString());
                // Check-in runs as a console command built from the Discard.Checkin message, using
                // the activity of the colliding version.
                application.runCommand(MessageFormat.format(discardMessages.getString("Discard.Checkin"), 
                        activityPath.toString()));
            }
        }
    }
    
	/**
	 * Declares the "discard" command: boolean options active (head), colliding (col) and cip (c),
	 * all off by default, a required collision argument and an optional activity argument, plus
	 * four usage examples.
	 */
	public static ICommandLineSpec getCommandLineSpec() {
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("discard", Discard.class);
		commandSpec.setShortDescription(MessageFormat.format(discardMessages.getString("Discard.CommandShortDescription"),
		        "PredSucc"));
		commandSpec.setDescription (MessageFormat.format(discardMessages.getString("Discard.CommandDescription"),
		        "PredSucc"));

		commandSpec.addOption(new BooleanOptionSpec("active", "head", false,
		        discardMessages.getString ("Discard.Active_OptionDescription")
		)); 
		commandSpec.addOption(new BooleanOptionSpec("colliding", "col", false,
		        discardMessages.getString ("Discard.Colliding_OptionDescription")
		)); 
		commandSpec.addOption(new BooleanOptionSpec("cip", "c", false,
		        discardMessages.getString ("Discard.CheckoutInPlace_OptionDescription")
		));
		// The collision argument is required (true) while the activity argument below is optional
		// (false), matching resolveIntegrateCollision's rule that cip can stand in for an
		// activity.
		commandSpec.addArgument(new ArgumentSpec("collision", true, 
		        MessageFormat.format(discardMessages.getString("Discard.Collision_ArgumentDescription"),
		                "PredSucc")));
		commandSpec.addArgument(new ActivityArgumentSpec(false, discardMessages.getString("Discard.Activity_ArgumentDescription")));
		// The examples pair -col and -active with either -cip or an explicit activity, showing
		// both ways of supplying the activity.
		commandSpec.addExample(new ExampleSpec(
		        discardMessages.getString ("Discard.ResolvePersistedCollisionByDiscardingCollidingVersion_ExampleTitle"),
		        "discard -col -cip /collision/dce6250e4fd911dc81e400199905d653_3_b4c044e04fd511dccef000199905d653_b4c044d84fd511dca33b00199905d653_open_PredSucc",
		        MessageFormat.format(discardMessages.getString ("Discard.ResolvePersistedCollisionByDiscardingCollidingVersion_ExampleDescription"), 
		                "/collision/dce6250e4fd911dc81e400199905d653_3_b4c044e04fd511dccef000199905d653_b4c044d84fd511dca33b00199905d653_open_PredSucc",
		                "-cip")));
		commandSpec.addExample(new ExampleSpec(
		        discardMessages.getString ("Discard.ResolvePersistedCollisionByDiscardingActiveVersion_ExampleTitle"),
		        "discard -active /collision/dce6250e4fd911dc81e400199905d653_3_b4c044e04fd511dccef000199905d653_b4c044d84fd511dca33b00199905d653_open_PredSucc /act/myActivity",
                MessageFormat.format(discardMessages.getString ("Discard.ResolvePersistedCollisionByDiscardingActiveVersion_ExampleDescription"), 
                        "/collision/dce6250e4fd911dc81e400199905d653_3_b4c044e04fd511dccef000199905d653_b4c044d84fd511dca33b00199905d653_open_PredSucc",
                        "/act/myActivity")));
		commandSpec.addExample(new ExampleSpec(
		        discardMessages.getString ("Discard.ResolveCheckinCollisionByDiscardingActiveVersion_ExampleTitle"),
		        "discard -active -cip /collision/05d9e668553b11dcc81d00199905d653_0_05d9e656553b11dc85bb00199905d653_05d9e652553b11dccace00199905d653_open_PredSucc",
		        MessageFormat.format(discardMessages.getString ("Discard.ResolveCheckinCollisionByDiscardingActiveVersion_ExampleDescription"), 
		                "/collision/05d9e668553b11dcc81d00199905d653_0_05d9e656553b11dc85bb00199905d653_05d9e652553b11dccace00199905d653_open_PredSucc")));
        commandSpec.addExample(new ExampleSpec(
                discardMessages.getString ("Discard.ResolveCheckinCollisionByDiscardingCollidingVersion_ExampleTitle"),
                "discard -col /collision/05d9e668553b11dcc81d00199905d653_0_05d9e656553b11dc85bb00199905d653_05d9e652553b11dccace00199905d653_open_PredSucc",
                MessageFormat.format(discardMessages.getString ("Discard.ResolveCheckinCollisionByDiscardingCollidingVersion_ExampleDescription"), 
                        "/collision/05d9e668553b11dcc81d00199905d653_0_05d9e656553b11dc85bb00199905d653_05d9e652553b11dccace00199905d653_open_PredSucc")));
		return commandSpec;
	}
}
