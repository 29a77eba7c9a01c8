/*
 * Garbage-collects repository resources of one type through an admin operation request, or, with
 * preview, only reports what would be collected. runCommand sends the resource type, preview flag
 * and comment, and handles two kinds of response. A 200 body is parsed for a count and printed as
 * a sentence chosen by that count and the preview flag. A 207 multistatus is printed as a table of
 * resources. Any other response is left to FailOnAllResponsesAdapter.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.commands.options.ResourceTypeArgumentSpec;
import com.sap.dtr.console.deltav.AdminOperationRequest;
import com.sap.dtr.console.deltav.AdminOperationResponseParser;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;

import java.io.IOException;
import java.text.MessageFormat;

public class Gc extends JDavCommand {
    private static Messages gcMessages =
        new Messages("com.sap.dtr.console.commands.gcmessages");

    /**
     * Until the setters run, preview is off and both comment and resourcetype are null.
     */
    private boolean preview = false;
    private String comment = null;
    private String resourcetype = null;

    public void setResourcetype(String resourcetype) {
        this.resourcetype = resourcetype;
    }

    public void setPreview(boolean preview) {
        this.preview = preview;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    protected void runCommand() throws IOException, ResponseParsingException {
        AdminOperationRequest request = new AdminOperationRequest(getSession(), resourcetype, preview, comment);
        // Only the 200 and 207 handlers are overridden; every other status keeps the adapter's
        // default handling.
        request.execute(new FailOnAllResponsesAdapter() {
                @Override
                public void process_200_Ok(OkResponse response) {
                    AdminOperationResponseParser processor  = new AdminOperationResponseParser();
                    processor.parse(response.getBody());

                    // Picks one of four messages. For example, a count of 3 with preview set gives
                    // NResourcesWouldBeGarbageCollected formatted with "3", and a count of 0
                    // without preview gives NoResourceWasGarbageCollected.
                    int resourceCount = processor.getResourceCount();
                    if (resourceCount == 0){
                        if (preview){
                            writer.println(gcMessages.getString("Gc.NoResourceWouldBeGarbageCollected"));
                        } else{
                            writer.println(gcMessages.getString("Gc.NoResourceWasGarbageCollected"));
                        }
                    } else if (preview){
                        writer.println(
                                MessageFormat.format(
                                        gcMessages.getString("Gc.NResourcesWouldBeGarbageCollected"),
                                        Integer.toString(resourceCount)));
                    } else{
                        writer.println(
                        MessageFormat.format(
                                gcMessages.getString("Gc.NResourcesWereGarbageCollected"),
                                        Integer.toString(resourceCount)));
                    }
                }

                @Override
                public void process_207_MultiStatus(
                    MultiStatusResponse multiStatus) {
                    // The multistatus resources are wrapped in a table model, and print writes its
                    // text form.
                    ResourcePropertiesTableModel model =
                        new ResourcePropertiesTableModel(multiStatus.getResources());
                    writer.print(model);
                }
        });

    }

    /**
     * preview is -p and comment is -c, both optional; the resource type argument is required.
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec =
            new SimpleCommandLineSpec("gc", Gc.class);
        commandSpec.setShortDescription(
                gcMessages.getString("Gc.CommandShortDescription"));
        commandSpec.setDescription(
                gcMessages.getString("Gc.CommandDescription"));

        commandSpec.addOption(new BooleanOptionSpec(
                                  "preview",
                                  "p",
                                  false,
                                  gcMessages.getString("Gc.Preview_OptionDescription")));

        commandSpec.addOption(
            new StringOptionSpec(
                "comment",
                "c",
                false,
                gcMessages.getString("Gc.Comment_OptionDescription")));

        commandSpec.addArgument(
            new ResourceTypeArgumentSpec(
                true,
                gcMessages.getString("Gc.ResourceType_ArgumentDescription")));

        // The example command line and its description both take the comment from the same message
        // key, so the two always show the same text.
        commandSpec.addExample(
            new ExampleSpec(
                gcMessages.getString("Gc.GarbageCollectActivities_ExampleTitle"),
                "gc -c \"" + gcMessages.getString("Gc.ExampleComment") + "\" act",
                java.text.MessageFormat.format(
                        gcMessages.getString("Gc.GarbageCollectActivities_ExampleDescription"),
                        gcMessages.getString("Gc.ExampleComment"))));
        // The description of the preview example is given "gc proplist", which is the same command
        // without -p.
        commandSpec.addExample(
            new ExampleSpec(
                gcMessages.getString("Gc.GarbageCollectPropagationLists_ExampleTitle"),
                "gc -p proplist",
                	java.text.MessageFormat.format(
                    gcMessages.getString("Gc.GarbageCollectPropagationLists_ExampleDescription"),
                    "gc proplist")));

        return commandSpec;
    }
}
