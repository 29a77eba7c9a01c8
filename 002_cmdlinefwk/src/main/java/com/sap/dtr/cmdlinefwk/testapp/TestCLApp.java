/*
 * Builds a command-line application, registers demo commands with it and then starts it. Each
 * SimpleCommandLineSpec ties a command name, sometimes with a shorter second name, to one of the
 * command classes. Each option or argument name matches a setter there: format to setFormat, path
 * to setPath, list to setList, quiet to setQuiet and value to setValue. Two variables are declared
 * in the application's storage before the command that names them is registered.
 */
package com.sap.dtr.cmdlinefwk.testapp;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineApplication;
import com.sap.dtr.cmdlinefwk.IVariablesStorage;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.ListOfValues;
import com.sap.dtr.cmdlinefwk.support.ListOfValuesOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringOptionSpec;

public class TestCLApp
{

	private void registerCommandSpecs(CommandLineApplication application)
	{
		// Unlike the test commands below, dir has no shorter second name.
		SimpleCommandLineSpec dirCommandSpec = new SimpleCommandLineSpec("dir",
				DirCommand.class);
		dirCommandSpec.setShortDescription("Lists content of a directory");
		dirCommandSpec
				.setDescription("Long decription of the 'dir' command");
		dirCommandSpec.addOption(new StringOptionSpec("format", false,
				"Format of the output"));
		dirCommandSpec.addArgument(new ArgumentSpec("path", true,
				"Path of the directory"));
		application.addCommandLineSpec(dirCommandSpec);

		SimpleCommandLineSpec listAsOptionValueCommand = new SimpleCommandLineSpec(
				"testlist", "tl", ListAsOptionValueCommand.class);
		listAsOptionValueCommand
				.setShortDescription("Prints all values given in the -list option");
		listAsOptionValueCommand.setDescription("Long description comes here...");
		listAsOptionValueCommand.addOption(new StringOptionSpec("list", true,
				"List of values"));
		application.addCommandLineSpec(listAsOptionValueCommand);

		SimpleCommandLineSpec optionWithoutValueCommand = new SimpleCommandLineSpec(
				"testoption", "to", OptionWithoutValueCommand.class);
		optionWithoutValueCommand.setShortDescription("Print true or false depending on te option name");
		optionWithoutValueCommand.setDescription("Long description ...");
		optionWithoutValueCommand.addOption(new BooleanOptionSpec("quiet", false, "Be quiet"));
		application.addCommandLineSpec(optionWithoutValueCommand);

		SimpleCommandLineSpec optionWithListOfValuesCommand = new SimpleCommandLineSpec(
				"testlov", "tlov", OptionWithListOfValuesCommand.class);
		optionWithListOfValuesCommand.setShortDescription("Print the given option value");
		optionWithListOfValuesCommand.addOption(new ListOfValuesOptionSpec("value", "v",
				true, "List of values", new ListOfValues("v1","description of 'v1' value", "abc", "description of 'abc' value")));				
		application.addCommandLineSpec(optionWithListOfValuesCommand);				
		
		// CommandWithArgArray is registered with an argument array and no named options.
		SimpleCommandLineSpec commandWithArgArray = new SimpleCommandLineSpec("testargarray", CommandWithArgArray.class);
		commandWithArgArray.addArgumentArray();
		application.addCommandLineSpec(commandWithArgArray);
		
        IVariablesStorage variablesStorage = application.getVariablesStorage();
		// The names folder and wr match the getFolder and getWr getters of VariableSettingCommand,
		// which the vsc spec names through updatesVariable below.
		variablesStorage.declareScalarVariable("folder", "Folder", true);
		variablesStorage.declareArrayVariable("wr", "Array of working resources", true);
		
		SimpleCommandLineSpec variableSettingCommand = new SimpleCommandLineSpec("vsc", VariableSettingCommand.class);
		variableSettingCommand.setShortDescription("Tests setting of a variable value");
		variableSettingCommand.updatesVariable("folder");
		variableSettingCommand.updatesVariable("wr");
		application.addCommandLineSpec(variableSettingCommand);
		
	}

	public static void main(String[] args)
	{
		TestCLApp testApp = new TestCLApp();
		CommandLineApplication application = new CommandLineApplication();
		// Specs are registered before run, so they are in place before the application starts.
		testApp.registerCommandSpecs(application);
		application.run();
	}
}
