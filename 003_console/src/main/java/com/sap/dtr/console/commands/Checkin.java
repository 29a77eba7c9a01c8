/*
 * Implements the console checkin command. runCommand sends a checkin request for the activity path
 * given through setActivity and reacts to the server's status. A 201 reply prints a confirmation.
 * A 207 multi-status reply is parsed for collisions, which are kept in confs and printed as a
 * table. getConflicts later joins the kept conflicts into one string, and getCommandLineSpec
 * declares the command names, the required activity argument and the conflicts variable.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.ActivityArgumentSpec;
import com.sap.dtr.console.deltav.CheckinCollisionResponseParser;
import com.sap.dtr.console.deltav.CheckinRequest;
import com.sap.dtr.console.deltav.CreatedResponse;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.formatters.CheckinConflictTableModel;
import com.sap.dtr.console.model.CheckinConflict;

import java.io.IOException;
import java.text.MessageFormat;

public class Checkin extends JDavCommand {
    private static Messages checkinMessages = new Messages(
            "com.sap.dtr.console.commands.checkinmessages");

    /**
     * Activity path exactly as the user typed it; it is wrapped in a Path only when the request is
     * built.
     */
    private String activity;

    /**
     * Set only by the 207 handler, so it stays null after a plain 201 checkin and getConflicts
     * then yields an empty string.
     */
    CheckinConflict[] confs;

    // ~ Constructors
    // =========================================================================================

    public Checkin() {
        // nothing to do
    }

    /**
     * Sets the path of the activity to checkin.
     * 
     * @param activity the path to the activity
     */
    public void setActivity(String activity) {
        this.activity = activity;
    }

    /*
     * (non-Javadoc)
     * @see com.sap.dtr.console.commands.JDavCommand#runCommand()
     */
    @Override
    protected void runCommand() throws IOException, ResponseParsingException {
        CheckinRequest checkin = new CheckinRequest(getSession(), new Path(activity), true, true);
        // Only the 201 and 207 callbacks are overridden here; any other status is left to the
        // adapter's default handling.
        checkin.execute(new FailOnAllResponsesAdapter() {
            public void process_201_Created(CreatedResponse response) {
                writer
                        .println((MessageFormat
                                .format(checkinMessages.getString("Checkin.CheckedIn"), activity)));
            }

            // A multi-status reply means the checkin hit collisions, which are read from the
            // response body rather than from the status line.
            public void process_207_MultiStatus(MultiStatusResponse response) {
                CheckinCollisionResponseParser processor = new CheckinCollisionResponseParser();
                processor.parse(response.getBody());
                confs = processor.getConflicts();
                // A 207 whose body yields a null or empty conflict array prints nothing at all.
                if ((confs != null) && (confs.length > 0)) {
                    writer
                            .println((MessageFormat
                                    .format(
                                            checkinMessages
                                                    .getString("Checkin.ResultsInConflicts"),
                                            new Integer(confs.length))));
                    // The table model is printed straight to the writer, so its own string form
                    // decides the layout.
                    writer.print(new CheckinConflictTableModel(confs));
                }
            }

        });
    }

    /**
     * Builds the value behind the conflicts variable by joining each conflict's session-relative
     * text with commas, with no trailing comma; for example, two conflicts c1 and c2 give "c1,c2".
     */
    public String getConflicts() {
        StringBuffer confPaths = new StringBuffer();
        // The null check sits in the loop condition, so a run that never got a 207 returns ""
        // instead of failing.
        for (int i = 0; (confs != null) && i < confs.length; i++) {
            if (i > 0) {
                confPaths.append(",");
            }
            confPaths.append(confs[i].toString(getSession()));
        }
        return confPaths.toString();
    }

    // //////////////////////////////////////////////////////////////
    // Command Line Specification
    // //////////////////////////////////////////////////////////////

    /**
     * Returns a command line specification for the command.
     * 
     * @return the command line specification
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("checkin", "ci",
                Checkin.class);
        commandSpec
                .setShortDescription(checkinMessages.getString("Checkin.CommandShortDescription"));
        commandSpec.setDescription(checkinMessages.getString("Checkin.CommandDescription"));

        commandSpec.addArgument(new ActivityArgumentSpec(true, checkinMessages
                .getString("Checkin.Activity_ArgumentDescription")));

        // The name matches getConflicts, so the framework's variable and this getter must be
        // renamed together.
        commandSpec.updatesVariable("conflicts");

        commandSpec
                .addExample(new ExampleSpec(
                        checkinMessages.getString("Checkin.CheckIn_ExampleTitle"),
                        "checkin myActivity", MessageFormat.format(checkinMessages
                                .getString("Checkin.CheckIn_ExampleDescription"), "/act/myActivity")));

        return commandSpec;
    }

}
