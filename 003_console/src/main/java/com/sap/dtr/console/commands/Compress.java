/*
 * Implements the compress command, which asks the server to start a compression task. runCommand
 * posts a command-name parameter to the repository root, accepts either a 200 or a 204 reply
 * without reading a body, and then prints a fixed message. The command takes no options or
 * arguments.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.deltav.NoContentResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.PostRequest;

import java.util.HashMap;

public class Compress extends JDavCommand {
    private static Messages compressMessages = new Messages(
            "com.sap.dtr.console.commands.compressmessages");

    /*
     * (non-Javadoc)
     * @see com.sap.dtr.console.commands.JDavCommand#runCommand()
     */
    protected void runCommand() throws Exception {
        HashMap parameters = new HashMap();

        // The server action is chosen only by this parameter value, and the POST is sent to the
        // root path.
        parameters.put("command.name", "start-compression-task");
        PostRequest postRequest = new PostRequest(getSession(), Path.ROOT, parameters);

        // Both handlers are empty because neither reply carries anything to show; accepting them
        // is what lets execution reach the message below.
        postRequest.execute(new FailOnAllResponsesAdapter() {
            public void process_200_Ok(OkResponse response) {
                // no response body to parse
            }

            public void process_204_NoContent(NoContentResponse response) {
                // no content
            }
        });
        // Printed after execute returns, so it reports that the task was started, not that
        // compression has finished.
        writer.println(compressMessages.getString("Compress.CompressionStarted"));
    }

    /**
     * Returns a command line specification for the class Compress.
     * 
     * @return a command line specification
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("compress", Compress.class);
        // The short description is filled from the full-description message key, and no long
        // description is set.
        commandSpec.setShortDescription(compressMessages.getString("Compress.CommandDescription"));
        return commandSpec;
    }
}
