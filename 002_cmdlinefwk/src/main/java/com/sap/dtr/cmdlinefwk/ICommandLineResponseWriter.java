package com.sap.dtr.cmdlinefwk;

import com.sap.dtr.cmdlinefwk.support.io.ITableFormatter;
import com.sap.dtr.cmdlinefwk.support.io.ITableModel;

import java.io.InputStream;
import java.util.Date;

/**
 * Interface for command-line writers, responsible for the command-line
 * prompt formatting and writing responses of commands.
 */
public interface ICommandLineResponseWriter {
	
	/**
	 * Writes out a given prompt.
	 * @param prompt the prompt to write out.
	 */
	void printPrompt(String prompt);
	
	/**
	 * Writes out a given command preceded by a given prompt.
	 * @param commandText the text to write out
	 * @param isAccepted
	 */
	void printCommand(String commandText, boolean isAccepted);
	
	/**
	 * Writes out a given string.
	 * @param text the string to write out
	 */
	void print(String text);
	
	/**
	 * Writes out a given date.
	 * @param dateToWrite the date to write out
	 */
	void print (Date dateToWrite);
	
	/**
	 * Writes out a given date and terminates the line.
	 * @param dateToWrite the date to write out
	 */
	void println (Date dateToWrite);
	
	
	/**
	 * Writes out a given string and terminates the line.
	 * @param text the string to write out
	 */
	void println(String text);
	
	/**
	 * Terminates the line.
	 */
	void println();
	
	/**
	 * Writes out information about ex.
	 */
	void printExceptionDetails(Exception ex);
	
	void print (ITableModel tableToPrint);
	
	/**
	 * Same as print(ITableModel) but with the layout chosen by formatter.
	 */
	void print (ITableModel tableToPrint, ITableFormatter formatter);

    /**
     * Writes out the contents read from inStream.
     */
    void print (InputStream inStream);

    /**
     * Writes out a text and formats it nicely. 
     * Splits to multiple lines and indents them if needed. 
     * Automatically formats the text under headers "Arguments", "Options" and "Option" in the similar manner 
     * @param text text to format
	 * @param stringWidth maximum width of a string 
     */
    void format(String text, int stringWidth);

    /**
     * Writes out a text formatted with the {@link #format(String, int)}
     * and terminates the line.
     * @param text text to format
	 * @param stringWidth maximum width of a string 
     */
    void formatln(String text, int stringWidth);
    
    /**
     * Changes the indentation for subsequent output. Each incrIndent should be matched by a
     * decrIndent so the level returns to where it started.
     */
    public void incrIndent();
    public void decrIndent();
    
    /**
     * Ends use of this writer, and no output should follow.
     */
    public void close();
}
