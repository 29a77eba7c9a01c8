/*
 * Marks one or more propagation lists as materialized by sending a property update that sets
 * XCM_materialized to T on each list's path. runCommand goes through the given paths in order and
 * sends one request per path. A 207 multistatus answer is printed as a property table of the
 * returned resources, and a 200 answer prints a success line that names the list.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.PropListArrayArgumentSpec;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ProppatchRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;
import com.sap.dtr.console.namespace.PropertyName;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class Materialize extends JDavCommand {

    private static Messages materializeMessages = new Messages("com.sap.dtr.console.commands.materializemessages");

    /**
     * Paths of the propagation lists to materialize; the field is null until setPropagationLists
     * runs, and an empty array sends no requests.
     */
    private String[] propagationLists;

    // methods to be called by the command line framework
    public void setPropagationLists(String[] propagationLists) {
        this.propagationLists = propagationLists;
    }

    protected void runCommand() throws Exception {
        // Each array entry becomes one request, so two entries send two property updates, one
        // after the other.
        for (int i = 0; i < propagationLists.length; i++) {
            materializePropagationList(propagationLists[i]);
        }
    }

    private void materializePropagationList(final String propagationList) throws ResponseParsingException,
            IOException {
        // The map holds a single entry, so XCM_materialized is the only property this request
        // changes.
        Map propertySettings = new HashMap();
        propertySettings.put(PropertyName.XCM_materialized, "T");

        ProppatchRequest proppatchRequest = new ProppatchRequest(getSession(), new Path(
                propagationList), propertySettings, null);

        proppatchRequest.execute(new FailOnAllResponsesAdapter() {

            // When the server answers with a multistatus, the results for each resource are
            // printed as a table instead of the success line.
            public void process_207_MultiStatus(MultiStatusResponse response) {

                // format output

                writer.print(new ResourcePropertiesTableModel(response.getResources()));
            }

            // writes a success message
            public void process_200_Ok(OkResponse response) {
                writer.println(MessageFormat.format(materializeMessages
                        .getString("Materialize.Materialized"), // NOI18N
                        propagationList));
            }
        });
    }

    // command line framework callback
    public static ICommandLineSpec getCommandLineSpec() {
        // Registers materialize under the alias mat with one array argument of propagation lists;
        // the second example passes the listActivities result through the $act variable into
        // materialize.
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("materialize", "mat",
                Materialize.class);

        commandSpec.setShortDescription(materializeMessages
                .getString("Materialize.CommandShortDescription"));
        commandSpec.setDescription(materializeMessages.getString("Materialize.CommandDescription"));

        // argument
        commandSpec.addArgument(new PropListArrayArgumentSpec(true));

        // example: materialize a single propagation list
        commandSpec.addExample(new ExampleSpec(materializeMessages
                .getString("Materialize.MaterializePropagationList_ExampleTitle"), "materialize /prop/myPropagationList", MessageFormat.format(materializeMessages
                .getString("Materialize.MaterializePropagationList_ExampleDescription"), "/prop/myPropagationList") // NOI18N
        ));

        // example: materialize all propagation list
        commandSpec
                .addExample(new ExampleSpec(
                        materializeMessages
                                .getString("Materialize.MaterializeAllPropagationLists_ExampleTitle"), "la -s closed -plo\nmaterialize \"$act\"", MessageFormat.format(materializeMessages
                                .getString("Materialize.MaterializeAllPropagationLists_ExampleDescription"), // NOI18N
                                "listActivities", "$act", "materialize")));

        return commandSpec;
    }
}
