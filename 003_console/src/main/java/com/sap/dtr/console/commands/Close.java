/*
 * Implements the close command, which marks a propagation list as closed. runCommand sends a
 * PROPPATCH that sets the list's version-set-state property to "closed" and prints a confirmation
 * only on a 200 reply. getCommandLineSpec registers the command under the single name "close" with
 * one required propagation-list argument.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.PropListArgumentSpec;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ProppatchRequest;
import com.sap.dtr.console.namespace.PropertyName;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class Close extends JDavCommand {
    private static Messages closeMessages = new Messages(
            "com.sap.dtr.console.commands.closemessages");

    /**
     * Used as given; unlike Compare, no absolute path is built from it before the request.
     */
    private String propagationList;

    /**
     * Sets the path of the propagation list on which "close" should be called.
     * 
     * @param propagationList the path to the propagation list
     */
    public void setPropagationList(String propagationList) {
        this.propagationList = propagationList;
    }
    
    /*
     * (non-Javadoc)
     * @see com.sap.dtr.console.commands.JDavCommand#runCommand()
     */
    protected void runCommand() throws Exception {
        Map propertySettings = new HashMap();
        // This single property write is the whole effect of the command, so any other state change
        // would need another map entry.
        propertySettings.put(PropertyName.XCM_version_set_state, "closed");
        ProppatchRequest proppatchRequest = new ProppatchRequest(getSession(),
                new Path(propagationList), propertySettings, null);
        // Only 200 is handled, so a server that answers the PROPPATCH with another success code
        // does not reach the confirmation.
        proppatchRequest.execute(new FailOnAllResponsesAdapter() {
            public void process_200_Ok(OkResponse response) {
                writer
                        .println(MessageFormat.format(closeMessages
                                .getString("Close.ClosedPropagationList"), propagationList));
            }
        });
    }

    /**
     * Returns a command line specification for the command "close".
     * 
     * @return a command line specification for the "close" command.
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("close", Close.class);
        commandSpec.setShortDescription(closeMessages.getString("Close.CommandShortDescription"));
        // The equivalent proppatch command line is appended with no separator, so the message text
        // itself must end with any needed spacing or lead-in.
        commandSpec.setDescription(closeMessages.getString("Close.CommandDescription")
                + "proppatch /prop/somePropagationList XCM:version-set-state=closed");

        // The propagation list is the only argument and it is required, so setPropagationList is
        // always called before runCommand.
        commandSpec.addArgument(new PropListArgumentSpec(true));

        commandSpec.addExample(new ExampleSpec(closeMessages
                .getString("Close.ClosePropagation_ExampleTitle"), "close myPropList",
                MessageFormat.format(closeMessages
                        .getString("Close.ClosePropagation_ExampleDescription"),
                        "/prop/myPropList")));
        return commandSpec;
    }
}
