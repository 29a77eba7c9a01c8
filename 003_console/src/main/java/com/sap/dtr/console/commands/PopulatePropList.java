/*
 * Adds, replaces or removes entries of a propagation list on the repository, driven by one
 * command-line invocation. The framework fills the fields through the setters, then runCommand
 * checks that the option mix fits the operation, sends one PopulatePropListRequest and prints the
 * outcome from the multistatus reply. Resources listed in that reply are shown as collisions; an
 * empty list means success. getCommandLineSpec declares the options, the two positional arguments
 * and the help examples, and its option names match the setter names.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.ListOfValues;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesArgumentSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringArrayOptionSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.Resource;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.arguments.PropListArgumentSpec;
import com.sap.dtr.console.deltav.MultiStatusResponse;
import com.sap.dtr.console.deltav.PopulatePropListRequest;
import com.sap.dtr.console.deltav.ResponseParsingException;
import com.sap.dtr.console.formatters.ResourcePropertiesTableModel;

import java.io.IOException;
import java.text.MessageFormat;

public class PopulatePropList extends JDavCommand {

    /**
     * Localized texts for every message and help string of this command, shared by runCommand and
     * the static getCommandLineSpec.
     */
    private static Messages populatePropListMessages = new Messages("com.sap.dtr.console.commands.populateproplistmessages");

    // command line arguments
    private String  propagationList;
    private String  operation;
    /**
     * "-1" is the value for an unset ISN bound; runCommand compares against this exact string and
     * later passes it to the request as the integer -1.
     */
    private String  minIsn = "-1";
    private String  maxIsn = "-1";
    /**
     * Both lists stay null when their option is not given; runCommand tests exclusionList for null
     * to detect that -e was used.
     */
    private String[]  inclusionList;
    private String[]  exclusionList;


    public void setPropagationList(String propagationList) {
        this.propagationList = propagationList;
    }

    public void setMinIsn( String minIsn ) {
      this.minIsn = minIsn;
    }

    public void setMaxIsn( String maxIsn ) {
      this.maxIsn = maxIsn;
    }

    public void setInclude( String[]  include ) {
      this.inclusionList = include;
    }

    public void setExclude( String[]  exclude ) {
      this.exclusionList = exclude;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Runs only after the setters, because operation is dereferenced at once and throws
     * NullPointerException if it was never set.
     */
    protected void runCommand() throws IOException, ResponseParsingException {

      // For "remove" (any letter case) an ISN bound or an exclusion list is rejected before any
      // request is sent, for example "ppl -min 2 myPropList remove" fails because "2" differs from
      // "-1". An inclusion list is still allowed. Because the test is a string comparison, an
      // explicit "-min -1" passes as if the option were absent.
      if (operation.equalsIgnoreCase("remove")
        && (!minIsn.equals("-1") || !maxIsn.equals("-1") || exclusionList != null)) {
        // The four values fill the message placeholders in order: the rejected ISN options, the
        // rejected exclusion option, then the two operations that accept them.
        throw new CommandLineException( MessageFormat.format( populatePropListMessages.getString( "PopulatePropList.InvalidCombinationOfOptions_Exception" ),
                                                              new Object[]{
                                                                "minIsn, maxIsn",
                                                                "exlude",
                                                                "add",
                                                                "replace"
                                                              })
        );
      }

      // Integer.parseInt throws NumberFormatException for a non-numeric bound such as "abc", so
      // bad input stops the command here before anything is sent.
      PopulatePropListRequest request =
          new PopulatePropListRequest(getSession(),
                                      new Path(propagationList),
                                      operation,
                                      inclusionList,
                                      exclusionList,
                                      Integer.parseInt( minIsn ),
                                      Integer.parseInt( maxIsn )
          );
        // Only the 207 multistatus reply is handled here; every other response is left to the
        // adapter's own handling.
        request.execute(new FailOnAllResponsesAdapter(){
            public void process_207_MultiStatus(MultiStatusResponse response) {
              Resource[] collidingResources = response.getResources();
              // A non-empty resource array in the multistatus means the list was not populated;
              // the resources that collided are printed as a property table.
              if (collidingResources.length > 0) {
                writer.println(MessageFormat.format(populatePropListMessages.getString("PopulatePropList.PopulatedPropagationListFailedWithCollidingResources"), new Object[]{ propagationList }));
                writer.println(populatePropListMessages.getString("PopulatePropList.CollidingResources"));
                writer.print(new ResourcePropertiesTableModel(collidingResources));
              } else {
                // No colliding resources means the operation went through, and only a confirmation
                // naming the list is printed.
                writer.println(MessageFormat.format(populatePropListMessages.getString("PopulatePropList.PopulatedPropagationList"), new Object[]{propagationList}));
              }
            }
        });
    }

    /**
     * Builds the help and parsing spec with long name "populateproplist" and short alias "ppl";
     * every option is registered as not required.
     */
    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec =
        new SimpleCommandLineSpec("populateproplist", "ppl", PopulatePropList.class);
        commandSpec.setShortDescription(populatePropListMessages.getString("PopulatePropList.CommandShortDescription"));
        commandSpec.setDescription(populatePropListMessages.getString("PopulatePropList.CommandDescription"));

        // Each ISN option takes a plain string that is converted in runCommand; the description
        // placeholders are filled with the two operations that accept the bounds.
        commandSpec.addOption(new StringOptionSpec("minIsn", "min", false, MessageFormat.format(populatePropListMessages.getString("PopulatePropList.MinIsn_OptionDescription"), new Object[]{ "add", "replace" })));
        commandSpec.addOption(new StringOptionSpec("maxIsn", "max", false, MessageFormat.format(populatePropListMessages.getString("PopulatePropList.MaxIsn_OptionDescription"), new Object[]{ "add", "replace" })));
        // Include and exclude take several values each; both descriptions get the same sample
        // paths as placeholder values.
        commandSpec.addOption(new StringArrayOptionSpec("include", "i", false,
        MessageFormat.format(populatePropListMessages.getString("PopulatePropList.Include_OptionDescription"), new Object[]{ "dir", "a.txt", "b.txt", "subdir", "subdir/a.txt", "-i /dir/", "-i /dir" })));
        commandSpec.addOption(new StringArrayOptionSpec("exclude", "e", false,
        MessageFormat.format(populatePropListMessages.getString("PopulatePropList.Exclude_OptionDescription"), new Object[]{ "dir", "a.txt", "b.txt", "subdir", "subdir/a.txt", "-i /dir/", "-i /dir"  })));

        // Positional order is propagation list first, then the operation, which must be one of
        // "add", "replace" or "remove", each with its own description.
        commandSpec.addArgument(new PropListArgumentSpec(true));
        commandSpec.addArgument(new ListOfValuesArgumentSpec( "operation", true,
            populatePropListMessages.getString("PopulatePropList.Operation_ArgumentDescription"),
            new ListOfValues("add",
                populatePropListMessages.getString("PopulatePropList.Add_Description"),
                "replace",
                populatePropListMessages.getString("PopulatePropList.Replace_Description"),
                "remove",
                populatePropListMessages.getString("PopulatePropList.Remove_Description")
            ))
        );

        // Each example pairs a title, a sample command line and a description whose placeholders
        // are filled from the given array.
        commandSpec.addExample( new ExampleSpec(populatePropListMessages.getString("PopulatePropList.PopulatePropagationListWithCurrentState_ExampleTitle"),
                                                "ppl myPropList add",
                                                MessageFormat.format
                                                  (populatePropListMessages.getString("PopulatePropList.PopulatePropagationListWithCurrentState_ExampleDescription"),
                                                    new Object[]{ "/prop/myPropList" }
                                                  )
                                               ));
        // The ISN-range sample passes bounds 2 and 8; its description is formatted with four
        // values, the list path and "2", "7", "8".
        commandSpec.addExample( new ExampleSpec(populatePropListMessages.getString("PopulatePropList.PopulatePropagationListWithIsnRange_ExampleTitle"),
                                                "ppl -min 2 -max 8 myPropList add",
                                                MessageFormat.format
                                                  (populatePropListMessages.getString("PopulatePropList.PopulatePropagationListWithIsnRange_ExampleDescription"),
                                                    new Object[]{ "/prop/myPropList", "2", "7", "8" }
                                                  )
                                               ));
        commandSpec.addExample( new ExampleSpec(populatePropListMessages.getString("PopulatePropList.PopulatePropagationListWithCurrentWorkspaceStateLimitedToSubFolders_ExampleTitle"),
                                                "ppl -i /dir/subdir/,/dir/subdir2/ myPropList replace",
                                                MessageFormat.format
                                                  (populatePropListMessages.getString("PopulatePropList.PopulatePropagationListWithCurrentWorkspaceStateLimitedToSubFolders_ExampleDescription"),
                                                    new Object[]{ "/prop/myPropList", "/dir/subdir/", "/dir/subdir2/" }
                                                  )
                                               ));
        // The removal sample uses only an inclusion list, the one filter the remove check in
        // runCommand lets through.
        commandSpec.addExample( new ExampleSpec(populatePropListMessages.getString("PopulatePropList.RemoveResourcesFromPropagationList_ExampleTitle"),
                                                "ppl -i / myPropList remove",
                                                MessageFormat.format
                                                  (populatePropListMessages.getString("PopulatePropList.RemoveResourcesFromPropagationList_ExampleDescription"),
                                                    new Object[]{ "/prop/myPropList" }
                                                  )
                                               ));

        return commandSpec;
    }
}
