/*
 * Implements the mkactivity (alias ma) command: it wraps the activity argument in a Path, sends it
 * as a MkActivityRequest, and on a 200 answer prints a confirmation naming the activity as typed.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.ActivityArgumentSpec;
import com.sap.dtr.console.deltav.MkActivityRequest;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;

import java.io.IOException;
import java.text.MessageFormat;

/**
 *  JDav mkactivity command implementation.
 */
public class Mkactivity extends JDavCommand {
    private static Messages mkActivityMessages = new Messages(
            "com.sap.dtr.console.commands.mkactivitymessages");

    /**
     * Activity text as entered; it builds the request path and also appears unchanged in the
     * success message.
     */
    private String activity;


    public void setActivity(String activity) {
        this.activity = activity;
    }

    protected void runCommand() throws IOException, ResponseParsingException {
        MkActivityRequest mkActivityRequest = new MkActivityRequest(
                getSession(), new Path(this.activity));
        // Only the 200 answer is overridden; other statuses are handled by
        // FailOnAllResponsesAdapter.
        mkActivityRequest.execute(new FailOnAllResponsesAdapter() {

            public void process_200_Ok(OkResponse response) {
                writer.println(MessageFormat.format(
                        mkActivityMessages
                                .getString("Mkactivity.CreatedActivity"),
                        new Object[] { activity }));
            }
        });
    }


    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec(
                "mkactivity", "ma", Mkactivity.class);

        commandSpec.setShortDescription(mkActivityMessages
                .getString("Mkactivity.CommandShortDescription"));
        commandSpec.setDescription(mkActivityMessages
                .getString("Mkactivity.CommandDescription"));

        // The single positional argument holds the activity; the example passes a bare name such
        // as myActivity and describes it as /act/myActivity.
        commandSpec.addArgument(new ActivityArgumentSpec(true));

        commandSpec
                .addExample(new ExampleSpec(
                        mkActivityMessages
                                .getString("Mkactivity.CreateActivity_ExampleTitle"),
                        "ma myActivity",
                        MessageFormat
                                .format(
                                        mkActivityMessages
                                                .getString("Mkactivity.CreateActivity_ExampleDescription"),
                                        new Object[] { "/act/myActivity" })));

        return commandSpec;
    }
}
