/*
 * Builds the one-line usage text for a command spec from its name, alias, options and arguments,
 * in that order.
 */
package com.sap.dtr.cmdlinefwk.support.parser;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineParser;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.OptionSpec;

public abstract class BaseCommandLineParser implements ICommandLineParser {
	/**
	 * Optional items are bracketed and mandatory ones are not; an option that takes a value gets "
	 * ..." and alias forms are joined with "|". For a spec named get with alias g, an optional
	 * option f with alias force and no value, and a mandatory argument path, the result is "get/g
	 * [-f|-force] path". The text " [arg*]" is appended when extra arguments are accepted.
	 */
	public final String createGrammarDescription(ICommandLineSpec spec) {
		StringBuffer grammar = new StringBuffer();
		grammar.append(spec.getName());
		String alias = spec.getAlias();
		if (alias != null) {
			grammar.append("/").append(alias);
		}
		OptionSpec[] options = spec.getAllOptions();
		for (int i = 0; i < options.length; i++) {
			grammar.append(" ");
			OptionSpec opt = options[i];
			String prefix = "";
			String suffix = "";
			if (!opt.isMandatory()) {
				prefix = "[";
				suffix = "]";
			}
			grammar.append(prefix);
			grammar.append('-').append(opt.getName());
			if (opt.getAlias() != null) {
				grammar.append("|").append('-').append(opt.getAlias());
			}
			if (opt.isValueRequired()) {
				grammar.append(" ...");
			}
			grammar.append(suffix);
		}
		ArgumentSpec[] arguments = spec.getAllArguments();
		for (int i = 0; i < arguments.length; i++) {
			grammar.append(" ");
			ArgumentSpec arg = arguments[i];
			String prefix = "";
			String suffix = "";
			if (!arg.isMandatory()) {
				prefix = "[";
				suffix = "]";
			}
			grammar.append(prefix);
			grammar.append(arg.getName());
			grammar.append(suffix);
		}
		if (spec.acceptsArgumentArray()) {
			grammar.append(" [arg*]");
		}
		return grammar.toString();
	}

}
