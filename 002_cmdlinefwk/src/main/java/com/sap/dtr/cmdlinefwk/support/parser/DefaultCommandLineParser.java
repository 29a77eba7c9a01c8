/*
 * Turns command text into an ICommandLine by tokenizing it with LexicalAnalyzer and walking the
 * tokens through three phases: command name, options, then arguments. Options are checked against
 * the application's spec for the command, and lexical errors are rethrown as CommandLineException.
 */
package com.sap.dtr.cmdlinefwk.support.parser;

import com.sap.dtr.cmdlinefwk.CommandLineApplication;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.CommandLineInternalException;
import com.sap.dtr.cmdlinefwk.CommandNotSupportedException;
import com.sap.dtr.cmdlinefwk.ICommandLine;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.Option;
import com.sap.dtr.cmdlinefwk.OptionNotSupportedException;
import com.sap.dtr.cmdlinefwk.OptionSpec;
import com.sap.dtr.cmdlinefwk.OptionValueMissingException;
import com.sap.dtr.cmdlinefwk.support.CommandLineImpl;

public class DefaultCommandLineParser extends BaseCommandLineParser {

	private CommandLineApplication application;

	public DefaultCommandLineParser(CommandLineApplication application) {
		this.application = application;
	}

	public ICommandLine parse(String commandLineText) throws CommandLineException {
		try {
			LexicalAnalyzer lexicalAnalyzer = new LexicalAnalyzer(commandLineText);
			Token[] tokens = lexicalAnalyzer.tokenize();

			CommandLineImpl cl = null;

			int COMMAND_NAME = 0;
			int OPTIONS = 1;
			int ARGUMENTS = 2;

			int state = COMMAND_NAME;
			int i = 0;
			while (i < tokens.length) {
				Token t = tokens[i];
				if (state == COMMAND_NAME) {
					String commandName = t.getString();
					// The first token becomes the command name whatever its type. The spec may be
					// null here and is only checked once an option is met. Empty text yields no
					// tokens, and the method then returns null.
					cl = new CommandLineImpl(commandLineText, commandName, application.getCommandLineSpec(commandName));
					state = OPTIONS;
					i++;
				} else if (state == OPTIONS) {
					if (t.getType() == Token.OPTION_NAME) {
						String optionName = tokens[i].getString();
						ICommandLineSpec matchingSpec = application.getCommandLineSpec(cl.getCommandName());
						if (matchingSpec == null) {
							throw new CommandNotSupportedException(cl.getCommandName());
						}
						OptionSpec matchingOptionSpec = matchingSpec.getOption(optionName);
						if (matchingOptionSpec == null) {
							throw new OptionNotSupportedException(optionName);
						} else {
							if (matchingOptionSpec.isValueRequired()) {
								// A value-requiring option consumes the next token only if it is a
								// string literal. For -m -x the value is missing and an exception
								// is thrown.
								Token next = i + 1 < tokens.length ? tokens[i + 1] : null;
								if (next != null && next.getType() == Token.STRING_LITERAL) {
									cl.addOption(new Option(optionName, next.getString()));
									i += 2;
								} else {
									throw new OptionValueMissingException(optionName);
								}
								
							} else {
								cl.addOption(new Option(optionName, null));
								i++;
							}
						}
					} else {
						// Leaving the options phase does not advance i, so the same token is read
						// again as the first argument.
						state = ARGUMENTS;
					}
				} else if (state == ARGUMENTS) {
					if (t.getType() == Token.STRING_LITERAL) {
						cl.addArgument(t.getString());
						i++;
					} else {
						// An option token that comes after the first argument ends parsing with
						// this error.
						throw new CommandLineException("The token " + t.toString() + " not allowed at this position");
					}
				} else {
					throw new CommandLineInternalException("Internal parser error, state = " + state);
				}
			}

			return cl;
		} catch (LexicalAnalyzerException e) {
			throw new CommandLineException(e.getMessage());
		}
	}

}
