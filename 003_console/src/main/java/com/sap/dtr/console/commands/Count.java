/*
 * Counts files in a repository directory tree and prints the counts as a table, with one row per
 * directory. It can count per regular expression given with -r, or all files when none is given.
 * runCommand resolves the start path, compiles the patterns and sets the column headings. It then
 * has Counter build a tree of DirectoryCounter nodes, and fillModell walks that tree depth-first
 * to fill the table rows. The noParents and noChildren flags decide in fillModell which directory
 * rows are written and whether their subdirectories are visited.
 */
package com.sap.dtr.console.commands;

import com.sap.dtr.cmdlinefwk.ArgumentSpec;
import com.sap.dtr.cmdlinefwk.CommandLineException;
import com.sap.dtr.cmdlinefwk.ExampleSpec;
import com.sap.dtr.cmdlinefwk.ICommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.BooleanOptionSpec;
import com.sap.dtr.cmdlinefwk.support.SimpleCommandLineSpec;
import com.sap.dtr.cmdlinefwk.support.StringArrayOptionSpec;
import com.sap.dtr.cmdlinefwk.support.io.ModifiableTableModel;
import com.sap.dtr.console.basis.Path;
import com.sap.dtr.console.commands.service.Counter;
import com.sap.dtr.console.commands.service.DirectoryCounter;
import com.sap.dtr.console.deltav.ResponseParsingException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Count extends JDavCommand 
{
	private static Messages countMessages = new Messages("com.sap.dtr.console.commands.countmessages");

	private Path resourcePath;
	/**
	 * Compiled patterns in option order; the index of a pattern selects both its count columns and
	 * its counter index in DirectoryCounter.
	 */
	private List pathRegexps = new ArrayList();
	private boolean noParents = false;
	private boolean noChildren = false;
	/**
	 * Table that is filled row by row and printed once counting is done.
	 */
	private ModifiableTableModel model = new ModifiableTableModel();
	private String[] pathRegexpStr;

	public void setResource(String resourcePath) {
		this.resourcePath = new Path(resourcePath);
	}

	public void setNoParents(boolean noParents) {
		this.noParents = noParents;
	}

	public void setNoChildren(boolean noChildren) {
		this.noChildren = noChildren;
	}

	public void setPathRegexp(String[] pathRegexpStr) {
		this.pathRegexpStr = pathRegexpStr;
	}
	
	public void runCommand() throws IOException, ResponseParsingException {
		// process parameters
		if(resourcePath == null) {
			resourcePath = getSession().getDirectory();
		} else {
			resourcePath = getSession().getDirectory().append(resourcePath);
		}
		if(pathRegexpStr != null) {
			for( int i = 0; i < pathRegexpStr.length; i++) {
				try {
					pathRegexps.add(Pattern.compile(pathRegexpStr[i]));
				}
				catch(PatternSyntaxException e) {
					// The first invalid expression aborts the command with its syntax error
					// message before any counting happens.
					throw new CommandLineException(
						MessageFormat.format(countMessages.getString("Count.InvalidRegularExpression_Exception"),
											 new Object[] { e.getMessage()}), e);
				}
			}
		}

		// initialize table
		model.setHeading(0, countMessages.getString("Count.Path"));
		// Without patterns, the plain headings are set first and ".*" is added afterwards, so the
		// single column pair counts every file but is not labelled with the pattern.
		if( pathRegexps.size() == 0 ) {
			model.setHeading(1, countMessages.getString("Count.NumberOfFiles"));
			model.setHeading(2, countMessages.getString("Count.NumberOfFilesInSubtree"));
			pathRegexps.add(Pattern.compile(".*"));
		} else {
			// Pattern i owns columns 2i+1 (direct files) and 2i+2 (whole subtree); with two
			// patterns the columns are 1, 2, 3 and 4, after the path in column 0.
			for( int i = 0; i < pathRegexps.size(); i++) {
				model.setHeading(i * 2 + 1,
								 MessageFormat.format(countMessages.getString("Count.NumberOfFilesRegExp"), 
													 new Object[] {((Pattern)pathRegexps.get(i)).pattern()}));
				model.setHeading(i * 2 + 2,
								 MessageFormat.format(countMessages.getString("Count.NumberOfFilesInSubtreeRegExp"), 
													 new Object[] {((Pattern)pathRegexps.get(i)).pattern()}));
			}
		}
		// counts...
		Counter c = new Counter(getSession());
		DirectoryCounter counts = c.count(resourcePath, pathRegexps);

		// print out result
		fillModell(model, counts, false, 0);
		writer.print(model);
	}

	/**
	 * Writes the row for c, if it qualifies, and then recurses into its children; it returns the
	 * next free row index, so that siblings are placed below the rows of earlier subtrees.
	 */
	private int fillModell(ModifiableTableModel mdl, DirectoryCounter c, boolean hasFilesOnTop, int row) {
		// print row
		boolean rowPrinted = false;
		// With noParents, a directory without direct files is skipped unless an ancestor has
		// direct files (hasFilesOnTop); the check uses getDirectChildrenCount() without an index.
		if(noParents == false || hasFilesOnTop || c.getDirectChildrenCount() > 0) {
			mdl.setValue(row, 0, c.getPath().toString());
			for( int i = 0; i < pathRegexps.size(); i++) {
				mdl.setValue(row, i * 2 + 1, Integer.toString(c.getDirectChildrenCount(i)));
				mdl.setValue(row, i * 2 + 2, Integer.toString(c.getAllChildrenCount(i)));
			}
			row++;
			rowPrinted = true;
		}
		// process children
		if(noChildren == false || rowPrinted == false) {
			for(Iterator i = c.getChildren().iterator(); i.hasNext();) {
				// hasFilesOnTop stays true for the whole subtree once any directory on the path
				// has direct files, so noParents no longer hides the directories below it.
				row = fillModell(mdl, (DirectoryCounter)i.next(), hasFilesOnTop || c.getDirectChildrenCount() > 0, row);
			}
		}

		return row;
	}

	// --------------------------------------------------------
	// Command line specification
	// --------------------------------------------------------
	
	public static ICommandLineSpec getCommandLineSpec() {
		// Registers the command as "count" with no short form; the resource argument and the three
		// options map onto the setters above.
		SimpleCommandLineSpec commandSpec = new SimpleCommandLineSpec("count", Count.class);
		commandSpec.setShortDescription(countMessages.getString("Count.CommandShortDescription"));
		commandSpec.setDescription(countMessages.getString("Count.CommandDescription"));

		commandSpec.addArgument(new ArgumentSpec("resource", false, countMessages.getString("Count.Resource_ArgumentDescription")));
		commandSpec.addOption(new StringArrayOptionSpec("pathRegexp", "r", false, countMessages.getString("Count.PathRegExp_OptionDescription")));
		commandSpec.addOption(new BooleanOptionSpec("noParents", "np", false,  countMessages.getString("Count.NoParents_OptionDescription")));
		commandSpec.addOption(new BooleanOptionSpec("noChildren", "nc", false,  countMessages.getString("Count.NoChildren_OptionDescription")));

		commandSpec.addExample(new ExampleSpec(countMessages.getString("Count.CountXmlFiles_ExampleTitle"), 
													   "count -r .*/.*\\.xml -nc /ws/dir/wsp",
													   MessageFormat.format(countMessages.getString("Count.CountXmlFiles_ExampleDescription"),
																			new Object[] { "*.xml", "/ws/dir/wsp" })
													   ));
		commandSpec.addExample(new ExampleSpec(countMessages.getString("Count.CountDcdefFiles_ExampleTitle"), 
												  "count -r .*/\\.dcdef -np -nc",
												  MessageFormat.format(countMessages.getString("Count.CountDcdefFiles_ExampleDescription"),
																	   new Object[] { ".dcdef" })
												  ));
		return commandSpec;
	}
}
