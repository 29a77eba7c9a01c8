package com.sap.dtr.cmdlinefwk.support.preprocessor;

import com.sap.dtr.cmdlinefwk.ArrayVariable;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ICommandLinePreprocessor;
import com.sap.dtr.cmdlinefwk.IVariablesStorage;
import com.sap.dtr.cmdlinefwk.ScalarVariable;
import com.sap.dtr.cmdlinefwk.Variable;
import com.sap.dtr.cmdlinefwk.VariableValue;
import com.sap.dtr.cmdlinefwk.support.parser.CommandTextInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Command line pre-processor which expands the command line variables. 
 * The variables have the following format:
 * <ul>	
 *	<li>$name			 - where 'name' consists of word characters (abc, MyVariable, var1)
 *	<li>${name}			 - the same variable, delimited by braces
 * 	<li>$name[0]		 - index in an array variable
 *  <li>$#				 - 'special' variable that contains the total number of the variables defined on the command line
 * </ul>
 */
public class VariableExpander implements ICommandLinePreprocessor {
	private final IVariablesStorage variablesStorage;
	
	/**
	 * The constructor.
	 * 
	 * @param variablesStorage the variables storage
	 */
	public VariableExpander(IVariablesStorage variablesStorage) {
		this.variablesStorage = variablesStorage;		
	}
	
	/**
	 * Group 1 holds the name (plain word, braced word or '#'), group 2 the whole "[n]" suffix and
	 * group 3 its digits. For example, "${var1}[2]" gives group 1 "{var1}", group 2 "[2]" and
	 * group 3 "2".
	 */
	private Pattern variableNamePattern = Pattern.compile("\\$(\\w+|\\{\\w+\\}|#)(\\[(\\d+)\\])?");
	
	/**
	 * Replace the variablenames ($varName[index]) with their execution time values.
	 * 
	 * @param commandLineText The text command line text
	 * @return The text command line text, where the variables are replaced with their execution time values.
	 * @throws CommandLineException If an error or inconsistency is found in any of the variables
	 */
	public String preprocess(String commandLineText) {
		// Quoting and escaping are judged at positions in the unmodified text, so this info must
		// come from the same string the matcher scans.
		CommandTextInfo textInfo = new CommandTextInfo(commandLineText);
		StringBuffer result = new StringBuffer();		
		Matcher matcher = variableNamePattern.matcher(commandLineText);
		while (matcher.find()) {
			String expression = matcher.group();
			String variableName = matcher.group(1);
			// Braces are stripped so that $x and ${x} look up the same variable.
			if (variableName.charAt(0) == '{') {
				variableName = variableName.substring(1, variableName.length() - 1);
			}
			String indexExpr = matcher.group(2);
			String index = matcher.group(3);
			int indexOfVariableBegin = matcher.start();
			if (textInfo.isInsideSingleQuotes(indexOfVariableBegin)) {
				// variables in single quotes are kept as they are
				matcher.appendReplacement(result, quoteReplacement(expression));
				continue;
			} else if (textInfo.isEscaped(indexOfVariableBegin)) { 
				// The empty replacement copies only the text before the match, so the escape
				// character is the last character of the result at this point.
				matcher.appendReplacement(result, "");
				// drop the escape character and keep the variable expression unexpanded
				result.deleteCharAt(result.length() - 1);
				result.append(expression);
				continue;
			}
			// Values are looked up at preprocessing time, so each line sees the storage as it is
			// when that line is run.
			Variable variable = variablesStorage.getDeclaredVariable(variableName);
			if (variable == null) {
				throw new CommandLineException("Variable $" + variableName + " is not defined");
			}
			VariableValue value = null;
			if (variable instanceof ScalarVariable) {
				value = ((ScalarVariable) variable).getValue();
				if (value == null) {
					throw new CommandLineException("Value for the variable $" + variableName + " is not set");
				}
				if (index != null) {
					throw new CommandLineException("$" + variableName + " is not an array");
				}			
			} else {
				// An array variable used without "[n]" resolves to its first element.
				int i = 0;
				if (indexExpr != null) {
					if (index == null) {
						throw new CommandLineException("$" + variableName + " is an array. An index must be used to access a specific array member");
					} else {
						// The pattern admits only digits, so the index is never negative. A digit
						// string beyond the int range makes parseInt throw NumberFormatException.
						i = Integer.parseInt(index);
					}
				} 
				int len = ((ArrayVariable) variable).getLength();
				if (i >= len) {
					throw new CommandLineException(expression + " is not defined. The length of the $" + variableName + " array is " + len);					
				} else {
					value = ((ArrayVariable) variable).getValue(i);
				}
			}
			// The value is escaped so that '$' or '\' in it are inserted literally instead of
			// being read as group references by appendReplacement.
			matcher.appendReplacement(result, quoteReplacement(value.get()));
		}
		matcher.appendTail(result);
		String expandedCommandLineText = result.toString();
		return expandedCommandLineText;
	}

	/*
	 * @see java.util.regex.Matcher#quoteReplacement(String)
	 */
	private String quoteReplacement(String s) {
		// Nothing to escape, so the input is returned unchanged. Otherwise "a$b\c" becomes
		// "a\$b\\c".
		if ((s.indexOf('\\') == -1) && (s.indexOf('$') == -1))
			return s;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				sb.append('\\');
				sb.append('\\');
			} else if (c == '$') {
				sb.append('\\');
				sb.append('$');				
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}	
	
}
