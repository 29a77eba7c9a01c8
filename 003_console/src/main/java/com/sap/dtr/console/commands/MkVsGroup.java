/*
 * Implements the mkvsgroup (alias mg) command, which creates a version-set group of a given type
 * at a path and sends it as one MkVsGroupRequest. Activity and propagation-list options are both
 * gathered into one list of element paths, so the request sees them as a single array in the order
 * the setters added them. State defaults to open and external state to "0" unless options override
 * them, while display name and base version set stay null when not given. A 200 answer prints a
 * confirmation with the group path.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.ListOfValues;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.VsGroupArgumentSpec;
import com.sap.dtr.console.commands.options.ActivityOptionSpec;
import com.sap.dtr.console.commands.options.PropListOptionSpec;
import com.sap.dtr.console.deltav.MkVsGroupRequest;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.ResponseParsingException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;

/**
 *  JDav mkvsgroup command implementation.
 */
public class MkVsGroup extends JDavCommand {
    private static Messages mkVsGroupMessages = new Messages(
            "com.sap.dtr.console.commands.mkvsgroupmessages");

    /**
     * Group path, converted from text when setVsgroup is called.
     */
    private Path path;
    private String type;
    /**
     * Value used when the externalState option is left out; the option's help text is formatted
     * with the same "0".
     */
    private String externalState = "0";
    private String state = "open";
    private String displayName = null;
    private Path baseVersionSet = null;
    /**
     * Raw list of Path objects shared by setActivity and setPropagationlist. Each call appends to
     * it, so activities and propagation lists mix in one list and repeated paths are kept.
     */
    private List elements = new LinkedList();


    public void setVsgroup(String path) {
        this.path = new Path(path);
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setExternalState(String externalState) {
        this.externalState = externalState;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setBaseVersionSet(String baseVersionSet) {
        this.baseVersionSet = new Path(baseVersionSet);
    }


    /**
     * Appends after whatever elements already holds. For example, activities a1 and a2 followed by
     * list p1 give elements [a1, a2, p1].
     */
    public void setActivity(String[] activities) {
        for(int i = 0; i < activities.length; i++) {
            this.elements.add(new Path(activities[i]));
        }
    }

    public void setPropagationlist(String[] propagationlists) {
        for(int i = 0; i < propagationlists.length; i++) {
            this.elements.add(new Path(propagationlists[i]));
        }
    }

    protected void runCommand() throws IOException, ResponseParsingException {

        // The raw list is copied into a Path array sized to elements.size(), so with no activity
        // or list options the request gets an empty array, not null.
        MkVsGroupRequest mkvsgroup = new MkVsGroupRequest( this.getSession(),
                                                           this.path, this.type, this.externalState, this.state,
                                                           this.displayName,
                                                           this.baseVersionSet, (Path[])this.elements.toArray( new Path[ elements.size() ] ));
        // Only a 200 answer is handled here; other statuses are left to FailOnAllResponsesAdapter.
        mkvsgroup.execute( new FailOnAllResponsesAdapter() {
                               public void process_200_Ok(OkResponse response) {
                                   writer.println( MessageFormat.format( mkVsGroupMessages.getString("MkVsGroup.CreatedVersionsetGroup"),
                                                                         new Object[] { path } ) );
                               }
                           });
    }


    /**
     * Declares the name mkvsgroup with alias mg and two positional arguments in order, group path
     * then type, followed by options whose names match the setters.
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("mkvsgroup",
                                                                      "mg",
                                                                      MkVsGroup.class);

        commandSpec.setShortDescription(mkVsGroupMessages.getString("MkVsGroup.CommandShortDescription" ) );

        commandSpec.addArgument(new VsGroupArgumentSpec(true));
        // The type help text is formatted with two example type strings.
        commandSpec.addArgument(new ArgumentSpec("type", true,
                                                 MessageFormat.format( mkVsGroupMessages.getString("MkVsGroup.Type_ArgumentDescription"),
                                                                       new String[] { "CMS:changerequest", "CWB:correction" } ) ) );

        // State is offered as a choice between open and closed, each with its own description.
        commandSpec.addOption(new ListOfValuesOptionSpec("state",
                                                     "s",
                                                     false,
                                                     mkVsGroupMessages.getString("MkVsGroup.State_OptionDescription"),
                                                     new ListOfValues("open", mkVsGroupMessages.getString("MkVsGroup.Open_Description"),
                                                                      "closed", mkVsGroupMessages.getString("MkVsGroup.Closed_Description"))));

        commandSpec.addOption(new StringOptionSpec("externalState",
                                                   "es",
                                                   false,
                                                   MessageFormat.format( mkVsGroupMessages.getString("MkVsGroup.ExternalState_OptionDescription" ),
                                                                         new String[] { "0" } ) ));
        commandSpec.addOption(new StringOptionSpec("displayName",
                                                   "d",
                                                   false,
                                                   mkVsGroupMessages.getString("MkVsGroup.Displayname_OptionDescription") ));
        commandSpec.addOption(new StringOptionSpec("baseVersionSet",
                                                   "b",
                                                   false,
                                                   mkVsGroupMessages.getString("MkVsGroup.BaseVersionSet_OptionDescription") ));

        commandSpec.addOption(new ActivityOptionSpec( false,
                                                   mkVsGroupMessages.getString("MkVsGroup.Activity_OptionDescription"))  );

        commandSpec.addOption(new PropListOptionSpec( false,
                                                   mkVsGroupMessages.getString("MkVsGroup.PropagationList_OptionDescription"))  );
        return commandSpec;
    }
}
