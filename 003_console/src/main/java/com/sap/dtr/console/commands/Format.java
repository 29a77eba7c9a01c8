/*
 * Changes the console's output formatting. The setters record only the values the user gave.
 * runCommand copies the current FormattingOptions, overwrites just those fields, installs the copy
 * on the application and prints it.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.ListOfValues;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesArgumentSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.console.FormattingOptions;

import java.text.MessageFormat;

public class Format extends JDavCommand {
    private static Messages formatMessages =
        new Messages("com.sap.dtr.console.commands.formatmessages");

    /**
     * Boolean objects are used instead of boolean so that null means "not given, keep the current
     * value"; the same holds for responseFormat.
     */
    private Boolean showStatus;
    private Boolean showHeaders;
    private String responseFormat;

    public void setStatus(boolean value){
        showStatus = new Boolean(value);
    }

    public void setHeaders(boolean value){
        showHeaders = new Boolean(value);
    }

    public void setResponseFormat(String value){
        responseFormat = value;
    }

    @Override
    public void runCommand() {
        FormattingOptions currentOptions = application.getFormattingOptions();
        // Changes go into a copy, and the application's options are replaced as a whole rather
        // than edited in place.
        FormattingOptions newOptions = new FormattingOptions(currentOptions);

        if(showStatus != null)
            newOptions.setShowStatus(showStatus);
        if(showHeaders != null)
            newOptions.setShowHeaders(showHeaders);
        if(responseFormat != null)
            newOptions.setResponseFormat(responseFormat);

        application.setFormattingOptions(newOptions);
        // The new options are put into the message through their string form.
        writer.println(MessageFormat.format(formatMessages.getString("Format.NewOutputOptions"), newOptions));
    }

    public static ICommandLineSpec getCommandLineSpec() {
        SimpleCommandLineSpec commandSpec =
            new SimpleCommandLineSpec("format", Format.class);
        commandSpec.setShortDescription(
                formatMessages.getString("Format.CommandShortDescription"));

        commandSpec.addOption(
            new BooleanOptionSpec("status",
                                  "s",
                                  false,
                                  formatMessages.getString("Format.Status_OptionDescription")));
        commandSpec.addOption(
            new BooleanOptionSpec("headers",
                                  "h",
                                  false,
                                  formatMessages.getString("Format.Headers_OptionDescription")));

        // An optional argument limited to the two values "pretty" and "raw".
        commandSpec.addArgument(
            new ListOfValuesArgumentSpec(
                "responseFormat",
                false,
                formatMessages.getString("Format.ResponseFormat_ArgumentDescription"),
                new ListOfValues(
                    "pretty", formatMessages.getString("Format.Pretty_Description"),
                    "raw", formatMessages.getString("Format.Raw_Description"))));
        return commandSpec;
    }
}
