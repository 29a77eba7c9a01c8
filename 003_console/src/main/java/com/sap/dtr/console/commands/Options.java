/*
 * Queries a WebDAV repository with an OPTIONS request and prints what it supports. On a 200 reply
 * the body is parsed into repository functionalities. These are printed as a two-column table of
 * each functionality's name and its options joined by commas. The all flag, true by default, is
 * passed into the request, and the command spec registers no option or argument for it.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.io.ModifiableTableModel;
import com.sap.dtr.console.FailOnAllResponsesAdapter;
import com.sap.dtr.console.deltav.OkResponse;
import com.sap.dtr.console.deltav.OptionsRequest;
import com.sap.dtr.console.deltav.OptionsResponseParser;
import com.sap.dtr.console.deltav.RepositoryFunctionality;
import com.sap.dtr.console.deltav.ResponseParsingException;

import java.io.IOException;

/**
 * Class Options is a class for the discovering the services provided by a WebDAV Repository. It lists the supported
 * functionalities together with their options.
 */
public class Options extends JDavCommand {

  private static Messages optionsMessages = new Messages("com.sap.dtr.console.commands.optionsmessages");

  /**
   * Defaults to true, and the spec declares no option that could set it.
   */
  private boolean         all             = true;

  /**
   * @param all
   *          specifies if all options are requested<br/>
   *          [default value: true]
   */
  public void setAll(boolean all) {
    this.all = all;
  }

  protected void runCommand() throws IOException, ResponseParsingException {
    OptionsRequest request = new OptionsRequest(getSession(), all);
    FailOnAllResponsesAdapter responseVisitor = new FailOnAllResponsesAdapter() {
      public void process_200_Ok(OkResponse response) {
        OptionsResponseParser parser = new OptionsResponseParser();
        parser.parse(response.getBody());
        RepositoryFunctionality[] functionalities = parser.getFunctionalities();

        ModifiableTableModel t = new ModifiableTableModel();
        t.setHeading(0, optionsMessages.getString("Options.Functionality")).setHeading(1,
            optionsMessages.getString("Options.Options"));
        // Writes one row per functionality, with row index equal to array index, so rows keep the
        // parser's order.
        for (int i = 0; i < functionalities.length; i++) {
          RepositoryFunctionality f = functionalities[i];
          t.setValue(i, 0, f.getName()).setValue(i, 1, formatOptions(f.getOptions()));
        }
        writer.println(optionsMessages.getString("Options.SupportedRepositoryFunctionalities"));
        writer.print(t);
      }
    };

    request.execute(responseVisitor);
  }

  /**
   * Joins options with ", ", so {"a","b"} gives "a, b" and an empty array gives "". The separator
   * depends on the buffer length, not the index, so {"", "b"} gives "b" with no leading comma.
   */
  private String formatOptions(String[] options) {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < options.length; i++) {
      if (buf.length() > 0) buf.append(", ");
      buf.append(options[i]);
    }
    return buf.toString();
  }

  /**
   * Get the command line specification for this command.
   * 
   * @return an ICommandLineSpec object
   */
  public static ICommandLineSpec getCommandLineSpec() {
    // Registered under the name "options" only, with no short alias.
    SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("options", Options.class);
    commandSpec.setShortDescription(optionsMessages.getString("Options.CommandShortDescription"));
    return commandSpec;
  }
}
